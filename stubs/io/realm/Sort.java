/*
 * Stands in for Realm Java's Sort, which can't run on this host (see Realm.java).
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
