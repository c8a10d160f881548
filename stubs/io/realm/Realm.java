/*
 * Stands in for Realm Java (io.realm.Realm), which can't run on this host: it needs its Android
 * native library and its bytecode transformer. A small in-memory replacement with only the members
 * the app calls.
 *
 * - One store for the process, keyed by class and primary key, shared by every Realm instance and
 *   thread. Realm.init empties it, so each start of the app (each Robolectric test) begins with an
 *   empty database, as a fresh install does.
 * - Queries return the stored objects themselves, so they act as Realm's managed objects: a change
 *   made to one is stored. insertOrUpdate copies the stored fields (not the @Ignore ones) of the
 *   object it is given into the stored object of the same primary key, or into a new one; the given
 *   object stays unmanaged. copyFromRealm returns detached copies. Unlike Realm, an @Ignore field
 *   set on a stored object keeps its value for later queries.
 * - Writes (insertOrUpdate, deleteFromRealm) need a write transaction on the calling thread; one
 *   thread writes at a time, a nested transaction throws, as in Realm. A transaction that throws is
 *   not rolled back. Readers on other threads see writes at once.
 * - Each getDefaultInstance() is a new instance with its own close().
 * - executeTransactionAsync, chosen to keep tests deterministic: on a thread with a Looper (the
 *   main thread under Robolectric) the transaction, then onSuccess, are posted to that Looper and
 *   run on a Realm of their own when it next runs its queue, so, as in Realm, the call returns first
 *   and onSuccess runs on the caller's thread; an exception in the transaction is rethrown there.
 *   On a thread without a Looper both run at once on the calling thread.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    private static final Map<Class<?>, LinkedHashMap<Object, RealmObject>> STORE = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    private static volatile RealmConfiguration defaultConfiguration;

    private volatile boolean closed;

    private Realm() {
    }

    public static void init(Context context) {
        synchronized (STORE) {
            STORE.clear();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) and Realm.setDefaultConfiguration() first.");
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        // Rows are taken now, so objects stored after where() and before findAll() are missed;
        // Realm reads them when the query runs.
        List<E> rows = new ArrayList<>();
        synchronized (STORE) {
            Map<Object, RealmObject> table = STORE.get(clazz);
            if (table != null) {
                for (RealmObject row : table.values()) {
                    rows.add(clazz.cast(row));
                }
            }
        }
        return new RealmQuery<>(clazz, rows);
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null);
    }

    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess) {
        checkOpen();
        Runnable run = () -> {
            Realm realm = new Realm();
            try {
                realm.executeTransaction(transaction);
            } finally {
                realm.close();
            }
            if (onSuccess != null) {
                onSuccess.onSuccess();
            }
        };
        Looper looper = Looper.myLooper();
        if (looper != null) {
            new Handler(looper).post(run);
        } else {
            run.run();
        }
    }

    public void beginTransaction() {
        checkOpen();
        if (WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        WRITE_LOCK.lock();
    }

    public void commitTransaction() {
        // Outside a transaction this throws IllegalMonitorStateException, where Realm throws
        // IllegalStateException.
        WRITE_LOCK.unlock();
    }

    public boolean isInTransaction() {
        return WRITE_LOCK.isHeldByCurrentThread();
    }

    public void insertOrUpdate(RealmObject object) {
        checkInTransaction();
        Class<?> clazz = object.getClass();
        Object key = get(primaryKey(clazz), object);
        synchronized (STORE) {
            LinkedHashMap<Object, RealmObject> table = STORE.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
            RealmObject row = table.get(key);
            if (row == null) {
                row = newInstance(clazz);
                table.put(key, row);
            }
            if (row != object) {
                copy(object, row);
            }
        }
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        for (RealmObject object : objects) {
            insertOrUpdate(object);
        }
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        // Unlike Realm, which rejects unmanaged objects, any object is copied.
        E copy = newInstance(object.getClass());
        copy(object, copy);
        return copy;
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    /**
     * Checks closing only, not the thread: unlike Realm, an instance works on any thread.
     */
    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    /** Removes a stored object; false when it is not (or no longer) the stored object of its key. */
    static boolean remove(RealmObject object) {
        checkInTransaction();
        Object key = get(primaryKey(object.getClass()), object);
        synchronized (STORE) {
            Map<Object, RealmObject> table = STORE.get(object.getClass());
            if (table == null || table.get(key) != object) {
                return false;
            }
            table.remove(key);
            return true;
        }
    }

    private static void checkInTransaction() {
        if (!WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /** The stored fields of an entity class by name: every instance field but the @Ignore ones. */
    private static Map<String, Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            Map<String, Field> fields = new LinkedHashMap<>();
            for (Class<?> k = c; k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Ignore.class)) {
                        field.setAccessible(true);
                        fields.put(field.getName(), field);
                    }
                }
            }
            return fields;
        });
    }

    static Field field(Class<?> clazz, String name) {
        Field field = fields(clazz).get(name);
        if (field == null) {
            throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
        }
        return field;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz).values()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key.");
    }

    private static void copy(Object from, Object to) {
        try {
            for (Field field : fields(from.getClass()).values()) {
                field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E newInstance(Class<?> clazz) {
        try {
            return (E) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
