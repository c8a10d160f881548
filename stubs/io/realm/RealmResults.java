/*
 * Stands in for Realm Java's RealmResults, which can't run on this host (see Realm.java): the
 * objects a query found, as a read-only list (Realm refuses add and remove on it too).
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final Class<E> clazz;
    private final List<E> rows;

    RealmResults(Class<E> clazz, List<E> rows) {
        this.clazz = clazz;
        this.rows = rows;
    }

    /**
     * get and size skip Realm's closed-Realm and wrong-thread IllegalStateException.
     */
    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(clazz, rows);
    }

    /** Returns new sorted results; these stay as they are, as in Realm. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return where().sort(fieldName, sortOrder).findAll();
    }

    public Number sum(String fieldName) {
        return where().sum(fieldName);
    }

    public boolean deleteAllFromRealm() {
        boolean deleted = false;
        for (E row : rows) {
            deleted |= Realm.remove((RealmObject) row);
        }
        return deleted;
    }
}
