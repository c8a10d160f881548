/*
 * Stands in for Realm Java's DynamicRealm, which can't run on this host (see Realm.java): what a
 * migration receives.
 */
package io.realm;

public class DynamicRealm {

    /**
     * A new RealmSchema on each call, unlike Realm, which gives this realm's own schema.
     */
    public RealmSchema getSchema() {
        return new RealmSchema();
    }
}
