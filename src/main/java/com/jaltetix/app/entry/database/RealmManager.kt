package com.jaltetix.app.entry.database

import io.realm.Realm
import io.realm.RealmConfiguration

/**
 * Shares one default Realm between the screens: the first incrementCount() opens it and the
 * decrementCount() that brings the count back to zero closes it, after which realm is null again.
 */
object RealmManager {

    /**
     * Number of started screens using the realm.
     */
    private var count = 0

    /**
     * Null while the count is zero. Readable both as the property and through getRealm().
     */
    @get:JvmName("currentRealm")
    var realm: Realm? = null
        private set

    /**
     * The property's Java getter is renamed to currentRealm, so it does not clash with this
     * method.
     */
    fun getRealm(): Realm? {
        return realm
    }

    /**
     * Sets the default configuration, with DatabaseMigration for stored schemas older than the
     * entities.
     */
    fun initializeRealmConfig() {
        val config = RealmConfiguration.Builder()
                .migration(DatabaseMigration())
                .build()
        Realm.setDefaultConfiguration(config)
    }

    fun incrementCount() {
        if (count == 0) {
            // Only the first holder opens the instance; later ones share it.
            realm = Realm.getDefaultInstance()
        }
        count++
    }

    fun decrementCount() {
        count--
        if (count == 0) {
            realm?.close()
            realm = null
        }
    }
}
