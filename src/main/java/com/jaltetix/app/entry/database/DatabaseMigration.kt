/*
 * A Realm migration that changes nothing for any version step.
 */
package com.jaltetix.app.entry.database

import io.realm.DynamicRealm
import io.realm.RealmMigration

class DatabaseMigration() : RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
    }
}
