/*
 * Stands in for Realm Java's RealmSchema, which can't run on this host (see Realm.java): the type
 * DynamicRealm.getSchema() returns; nothing calls into it.
 */
package io.realm;

/**
 * Empty, unlike Realm's, which has get and create.
 */
public class RealmSchema {
}
