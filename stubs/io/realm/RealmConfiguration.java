/*
 * Stands in for Realm Java's RealmConfiguration, which can't run on this host (see Realm.java). The
 * in-memory store never holds an older schema, so the migration is kept but never run.
 */
package io.realm;

public class RealmConfiguration {

    private final RealmMigration migration;

    private RealmConfiguration(RealmMigration migration) {
        this.migration = migration;
    }

    /**
     * Unlike Realm's, this Builder needs no earlier Realm.init.
     */
    public static class Builder {

        private RealmMigration migration;

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(migration);
        }
    }
}
