/*
 * Stands in for Realm Java's RealmQuery, which can't run on this host (see Realm.java). Conditions
 * read the entity's field of the given name; and() is implied between conditions and binds tighter
 * than or(), as in Realm; like() takes * for any run of characters and ? for one. Strings sort
 * ignoring case first, nulls first.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Filters and sorts the rows that Realm.where collected when the query was made. Unlike Realm,
 * which runs the query when findAll is called, this stub never sees objects inserted or deleted
 * between where() and findAll. A condition whose value has the wrong type for the field, such as a
 * String given for a number field, simply matches nothing here, where Realm throws
 * IllegalArgumentException.
 */
public class RealmQuery<E> {

    private final Class<E> clazz;
    private final List<E> source;
    /** Open groups, innermost first; a group is a list of or-ed alternatives of and-ed conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private Comparator<Object> order;

    RealmQuery(Class<E> clazz, List<E> source) {
        this.clazz = clazz;
        this.source = source;
        beginGroup();
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        Field field = Realm.field(clazz, fieldName);
        return add(row -> same(Realm.get(field, row), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        Field field = Realm.field(clazz, fieldName);
        return add(row -> !same(Realm.get(field, row), value));
    }

    public RealmQuery<E> lessThan(String fieldName, Number value) {
        Field field = Realm.field(clazz, fieldName);
        return add(row -> {
            Object v = Realm.get(field, row);
            return v != null && ((Number) v).doubleValue() < value.doubleValue();
        });
    }

    public RealmQuery<E> like(String fieldName, String value, Case casing) {
        Field field = Realm.field(clazz, fieldName);
        StringBuilder regex = new StringBuilder();
        for (char c : value.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        int flags = Pattern.DOTALL | (casing == Case.INSENSITIVE ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        Pattern pattern = Pattern.compile(regex.toString(), flags);
        return add(row -> {
            Object v = Realm.get(field, row);
            return v != null && pattern.matcher((String) v).matches();
        });
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        return add(matcher(groups.pop()));
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = Realm.field(clazz, fieldName);
        order = (a, b) -> {
            int c = compare(Realm.get(field, a), Realm.get(field, b));
            return sortOrder == Sort.ASCENDING ? c : -c;
        };
        return this;
    }

    public RealmResults<E> findAll() {
        Predicate<Object> match = matcher(groups.getLast());
        List<E> rows = new ArrayList<>();
        for (E row : source) {
            if (match.test(row)) {
                rows.add(row);
            }
        }
        if (order != null) {
            rows.sort(order);
        }
        return new RealmResults<>(clazz, rows);
    }

    public E findFirst() {
        List<E> rows = findAll();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** A Long for whole-number fields, a Double for the others, as Realm gives. */
    public Number sum(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        long whole = 0;
        double decimal = 0;
        for (E row : findAll()) {
            Number v = (Number) Realm.get(field, row);
            if (v != null) {
                whole += v.longValue();
                decimal += v.doubleValue();
            }
        }
        Class<?> type = field.getType();
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return decimal;
        }
        return whole;
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static Predicate<Object> matcher(List<List<Predicate<Object>>> group) {
        return row -> group.stream().anyMatch(all -> all.stream().allMatch(condition -> condition.test(row)));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String) {
            int c = ((String) a).compareToIgnoreCase((String) b);
            return c != 0 ? c : ((String) a).compareTo((String) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
