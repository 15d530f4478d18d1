// In-memory stand-in for the Realm class RealmQuery.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * Conditions are joined by AND; or() starts another alternative of the current group, so AND
 * binds tighter than OR, and beginGroup()/endGroup() bracket a group. Each call changes this
 * query and returns it.
 */
public class RealmQuery<E> {
    private static final List<Class<?>> INTEGERS = Arrays.asList(int.class, Integer.class, long.class, Long.class,
            short.class, Short.class, byte.class, Byte.class);

    private final Realm realm;
    private final Class<E> clazz;
    private final Realm.Schema schema;
    private final ArrayDeque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private Comparator<Object> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        this.schema = Realm.Schema.of(clazz);
        groups.push(newGroup());
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    /** True when any non-empty alternative has all its conditions true; a group with none is true. */
    private static Predicate<Object> combine(List<List<Predicate<Object>>> group) {
        List<List<Predicate<Object>>> alternatives = new ArrayList<>();
        for (List<Predicate<Object>> alternative : group) if (!alternative.isEmpty()) alternatives.add(new ArrayList<>(alternative));
        return object -> {
            for (List<Predicate<Object>> alternative : alternatives) {
                if (alternative.stream().allMatch(condition -> condition.test(object))) return true;
            }
            return alternatives.isEmpty();
        };
    }

    /**
     * Conditions are added without first checking that the Realm is still open or that the call
     * comes from its own thread; the Realm library makes that check on each query call and throws
     * IllegalStateException when it fails.
     */
    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private Field field(String name, List<Class<?>> types, String expected) {
        Field field = schema.require(name);
        if (!types.contains(field.getType())) {
            throw new IllegalArgumentException("Field '" + name + "': type mismatch. Expected " + expected + ".");
        }
        return field;
    }

    private RealmQuery<E> text(String name, String value, Case casing, BiPredicate<String, String> test) {
        Field field = field(name, Arrays.asList(String.class), "a String");
        boolean insensitive = casing == Case.INSENSITIVE;
        return add(object -> {
            Object stored = schema.get(object, field);
            if (stored == null || value == null) return false;
            // Case-insensitive matching lowercases both strings with Locale.ROOT, so it folds
            // letters of every script; the Realm library documents Case.INSENSITIVE as working
            // only for Latin-1 characters.
            return insensitive ? test.test(((String) stored).toLowerCase(Locale.ROOT), value.toLowerCase(Locale.ROOT))
                    : test.test((String) stored, value);
        });
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return value == null ? isNull(fieldName) : text(fieldName, value, Case.SENSITIVE, String::equals);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return value == null ? isNull(fieldName) : integer(fieldName, value.longValue());
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return value == null ? isNull(fieldName) : integer(fieldName, value);
    }

    private RealmQuery<E> integer(String name, long value) {
        Field field = field(name, INTEGERS, "an integer");
        return add(object -> {
            Object stored = schema.get(object, field);
            return stored != null && ((Number) stored).longValue() == value;
        });
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        if (value == null) return isNull(fieldName);
        Field field = field(fieldName, Arrays.asList(boolean.class, Boolean.class), "a boolean");
        return add(object -> value.equals(schema.get(object, field)));
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::contains);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return beginsWith(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::startsWith);
    }

    public RealmQuery<E> isNull(String fieldName) {
        Field field = schema.require(fieldName);
        return add(object -> schema.get(object, field) == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        Field field = schema.require(fieldName);
        return add(object -> schema.get(object, field) != null);
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) throw new IllegalStateException("endGroup() without a matching beginGroup()");
        return add(combine(groups.pop()));
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Comparator<Object> next = comparator(schema, fieldName, sortOrder);
        order = order == null ? next : order.thenComparing(next);
        return this;
    }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(fieldName1, sortOrder1).sort(fieldName2, sortOrder2);
    }

    /** Nulls come first in ascending order; numbers by value, other values by their natural order. */
    @SuppressWarnings("unchecked")
    static Comparator<Object> comparator(Realm.Schema schema, String fieldName, Sort sortOrder) {
        Field field = schema.require(fieldName);
        Comparator<Object> ascending = (a, b) -> {
            Object x = schema.get(a, field);
            Object y = schema.get(b, field);
            if (x == null || y == null) return x == null ? (y == null ? 0 : -1) : 1;
            if (x instanceof Number && y instanceof Number) {
                if (INTEGERS.contains(x.getClass()) && INTEGERS.contains(y.getClass())) {
                    return Long.compare(((Number) x).longValue(), ((Number) y).longValue());
                }
                return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
            }
            if (x instanceof Comparable && x.getClass() == y.getClass()) return ((Comparable<Object>) x).compareTo(y);
            return 0;
        };
        return sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending;
    }

    public RealmResults<E> findAll() {
        if (groups.size() != 1) throw new IllegalStateException("Missing endGroup()");
        return new RealmResults<>(realm, clazz, combine(groups.peek()), order);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }
}
