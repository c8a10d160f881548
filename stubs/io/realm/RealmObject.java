/*
 * Stands in for Realm Java's RealmObject, which can't run on this host (see Realm.java): the base
 * of the stored entity classes.
 */
package io.realm;

public abstract class RealmObject {

    public final void deleteFromRealm() {
        if (!Realm.remove(this)) {
            throw new IllegalStateException("Only objects stored in the Realm can be deleted from it.");
        }
    }
}
