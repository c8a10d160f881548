/*
 * Stands in for Realm Java's Case, which can't run on this host (see Realm.java).
 */
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
