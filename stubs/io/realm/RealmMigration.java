/*
 * Stands in for Realm Java's RealmMigration, which can't run on this host (see Realm.java).
 */
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
