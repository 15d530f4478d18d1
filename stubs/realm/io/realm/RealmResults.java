// In-memory stand-in for the Realm class RealmResults.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * The live answer of a query: it is evaluated again whenever its thread's Realm has moved to a
 * newer version of the store. Iterators walk a snapshot, so deleting while iterating is safe.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Predicate<Object> filter;
    private final Comparator<Object> order;
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    private List<E> rows;
    private long evaluatedAt;
    private List<E> delivered;
    private List<Object> deliveredState;

    RealmResults(Realm realm, Class<E> clazz, Predicate<Object> filter, Comparator<Object> order) {
        this.realm = realm;
        this.clazz = clazz;
        this.filter = filter;
        this.order = order;
    }

    private List<E> rows() {
        long version = realm.readVersion();
        if (rows == null || version != evaluatedAt) {
            List<E> found = new ArrayList<>();
            for (RealmObject row : realm.store.rows(clazz)) if (filter.test(row)) found.add(clazz.cast(row));
            if (order != null) found.sort(order);
            rows = found;
            evaluatedAt = version;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public boolean isValid() {
        return realm.isOpen();
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, clazz, filter, RealmQuery.comparator(Realm.Schema.of(clazz), fieldName, sortOrder));
    }

    public boolean deleteAllFromRealm() {
        List<RealmObject> doomed = new ArrayList<>();
        for (E row : rows()) doomed.add((RealmObject) row);
        realm.store.delete(doomed);
        return !doomed.isEmpty();
    }

    /** Called on this thread's looper after each commit that changes these results. */
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        realm.checkLooper();
        if (listeners.isEmpty()) {
            delivered = new ArrayList<>(rows());
            deliveredState = state(delivered);
            realm.listened.add(this);
        }
        listeners.add(listener);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        addChangeListener((results, changes) -> listener.onChange(results));
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        realm.listened.removeIf(results -> results == this);
    }

    void deliver() {
        if (listeners.isEmpty()) return;
        List<E> now = new ArrayList<>(rows());
        List<Object> nowState = state(now);
        OrderedCollectionChangeSet changes = diff(delivered, deliveredState, now, nowState);
        delivered = now;
        deliveredState = nowState;
        if (changes.isEmpty()) return;
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) {
            listener.onChange(this, changes);
        }
    }

    private static List<Object> state(List<?> rows) {
        List<Object> out = new ArrayList<>();
        for (Object row : rows) out.add(Realm.Schema.state(row, 3));
        return out;
    }

    /**
     * Rows kept are the longest run present before and after in the same order; the other old
     * rows are deletions and the other new rows insertions. A kept row whose values differ is a
     * change. A row of a class with a primary key is known by its key, as Realm knows it, so one
     * deleted and stored again under the same key in a transaction is kept, not deleted and inserted.
     */
    private static OrderedCollectionChangeSet diff(List<?> before, List<Object> beforeState, List<?> after, List<Object> afterState) {
        Map<Object, Integer> oldIndex = new IdentityHashMap<>();
        Map<Object, Integer> oldKeys = new HashMap<>();
        for (int i = 0; i < before.size(); i++) {
            Object key = key(before.get(i));
            if (key == null) oldIndex.put(before.get(i), i);
            else oldKeys.put(key, i);
        }
        int n = after.size();
        int[] from = new int[n];
        for (int j = 0; j < n; j++) {
            Object key = key(after.get(j));
            Integer i = key == null ? oldIndex.get(after.get(j)) : oldKeys.get(key);
            from[j] = i == null ? -1 : i;
        }
        int[] tails = new int[n];
        int[] previous = new int[n];
        int length = 0;
        for (int j = 0; j < n; j++) {
            if (from[j] < 0) continue;
            int low = 0;
            int high = length;
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (from[tails[middle]] < from[j]) low = middle + 1;
                else high = middle;
            }
            previous[j] = low > 0 ? tails[low - 1] : -1;
            tails[low] = j;
            if (low == length) length++;
        }
        boolean[] kept = new boolean[n];
        for (int j = length > 0 ? tails[length - 1] : -1; j >= 0; j = previous[j]) kept[j] = true;

        boolean[] keptBefore = new boolean[before.size()];
        List<Integer> deletions = new ArrayList<>();
        List<Integer> insertions = new ArrayList<>();
        List<Integer> changes = new ArrayList<>();
        for (int j = 0; j < n; j++) {
            if (!kept[j]) {
                insertions.add(j);
                continue;
            }
            keptBefore[from[j]] = true;
            if (!Objects.equals(beforeState.get(from[j]), afterState.get(j))) changes.add(j);
        }
        for (int i = 0; i < before.size(); i++) if (!keptBefore[i]) deletions.add(i);
        return new OrderedCollectionChangeSet(deletions, insertions, changes);
    }

    /** The primary key of a row, or null when its class has none. */
    private static Object key(Object row) {
        Realm.Schema schema = Realm.Schema.of(row.getClass());
        return schema.primaryKey == null ? null : Realm.Schema.key(schema.get(row, schema.primaryKey));
    }
}
