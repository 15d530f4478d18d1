// In-memory stand-in for the Realm class Realm.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.realm.annotations.PrimaryKey;

/**
 * A thread's handle on the store named by a configuration. getDefaultInstance hands the same
 * instance to every caller on a thread and counts them; close gives one back. The data sits in
 * a Store shared by all threads of the process, and the objects handed out are the stored ones,
 * so setting a field inside a transaction changes what later queries see. On a looper thread,
 * results take in other threads' commits when the looper delivers the refresh that each commit
 * posts, and their change listeners are called then; the committing thread's own listeners are
 * called at the commit.
 */
public class Realm implements Closeable {
    /**
     * Stores live only in this map, keyed by configuration name, so their data lasts until the
     * process ends; Realm itself keeps each configuration's data in a file on disk that outlives
     * the process.
     */
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final ThreadLocal<Map<String, Realm>> INSTANCES = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() {
            return new HashMap<>();
        }
    };
    private static volatile RealmConfiguration defaultConfiguration;

    final Store store;
    final List<RealmResults<?>> listened = new ArrayList<>();
    private final Looper looper;
    private int references;
    private boolean inTransaction;
    private long seen;

    private Realm(Store store) {
        this.store = store;
        this.looper = Looper.myLooper();
        this.seen = store.version();
        if (looper != null) store.addLooperRealm(this);
    }

    /**
     * The context is ignored here and may be null; Realm uses it to find the app's files directory
     * for the default configuration and rejects a null context.
     */
    public static void init(Context context) {
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(configuration);
    }

    /**
     * Package-private in this stub, whereas Realm offers getInstance(RealmConfiguration) publicly;
     * in the shown code, getDefaultInstance and DynamicRealm.getInstance call it.
     */
    static Realm getInstance(RealmConfiguration configuration) {
        Store store;
        synchronized (STORES) {
            store = STORES.get(configuration.name);
            if (store == null) STORES.put(configuration.name, store = new Store(configuration.name));
        }
        Map<String, Realm> mine = INSTANCES.get();
        Realm realm = mine.get(configuration.name);
        if (realm == null) mine.put(configuration.name, realm = new Realm(store));
        realm.references++;
        return realm;
    }

    /** The last close on a thread ends a transaction left open; its writes stay, as nothing is rolled back. */
    @Override
    public void close() {
        if (references > 0 && --references == 0 && inTransaction) endTransaction();
    }

    boolean isOpen() {
        return references > 0;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /**
     * Only this thread's flag is set. Realm blocks here until any other thread's write transaction
     * on the same data ends; in this stub two threads can be in write transactions at once, and
     * the Store's synchronized methods cover single operations only.
     */
    public void beginTransaction() {
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction in " + store.name);
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        endTransaction();
    }

    void endTransaction() {
        inTransaction = false;
        store.commit();
        seen = store.version();
        // As Realm does (since 3.1), the committing thread's collection listeners hear of the commit at once.
        for (RealmResults<?> results : new ArrayList<>(listened)) results.deliver();
    }

    /** The store version this thread's results reflect: the latest while writing or off a looper. */
    long readVersion() {
        return looper == null || inTransaction ? store.version() : seen;
    }

    void checkLooper() {
        if (looper == null) throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
    }

    /** One refresh a commit: a flag for one pending would stay set if its looper's queue were dropped (as between tests). */
    private void postRefresh() {
        new Handler(looper).post(() -> {
            if (!inTransaction) seen = store.version();
            for (RealmResults<?> results : new ArrayList<>(listened)) results.deliver();
        });
    }

    static void checkWrite(Store store) {
        Realm realm = INSTANCES.get().get(store.name);
        if (realm == null || !realm.inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkWrite(store);
        Schema schema = Schema.of(clazz);
        if (schema.primaryKey != null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        RealmObject object = schema.newInstance();
        store.insert(object);
        return clazz.cast(object);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        checkWrite(store);
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        return store.copy(object, false);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkWrite(store);
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        requirePrimaryKey(object.getClass());
        return store.copy(object, true);
    }

    public void delete(Class<? extends RealmObject> clazz) {
        store.delete(store.rows(clazz));
    }

    public void deleteAll() {
        checkWrite(store);
        store.deleteAll();
    }

    public <E extends RealmObject> void createAllFromJson(Class<E> clazz, String json) {
        importArray(clazz, json, false);
    }

    public <E extends RealmObject> void createOrUpdateAllFromJson(Class<E> clazz, String json) {
        requirePrimaryKey(clazz);
        importArray(clazz, json, true);
    }

    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, String json) {
        checkWrite(store);
        requirePrimaryKey(clazz);
        if (clazz == null || json == null || json.isEmpty()) return null;
        try {
            return clazz.cast(store.fromJson(clazz, new JSONObject(json), true));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not create Json object from string", e);
        }
    }

    private void importArray(Class<? extends RealmObject> clazz, String json, boolean update) {
        checkWrite(store);
        if (clazz == null || json == null || json.isEmpty()) return;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) store.fromJson(clazz, array.getJSONObject(i), update);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not create JSON array from string", e);
        }
    }

    private static void requirePrimaryKey(Class<?> clazz) {
        if (Schema.of(clazz).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
        }
    }

    /** The tables of one configuration name: rows per class in insertion order, indexed by primary key. */
    static final class Store {
        final String name;
        private final Map<Class<?>, Table> tables = new LinkedHashMap<>();
        private final List<Realm> looperRealms = new ArrayList<>();
        private long version;

        Store(String name) {
            this.name = name;
        }

        synchronized long version() {
            return version;
        }

        synchronized void addLooperRealm(Realm realm) {
            looperRealms.add(realm);
        }

        private Table table(Class<?> clazz) {
            Table table = tables.get(clazz);
            if (table == null) tables.put(clazz, table = new Table(Schema.of(clazz)));
            return table;
        }

        synchronized List<RealmObject> rows(Class<?> clazz) {
            return new ArrayList<>(table(clazz).rows);
        }

        void commit() {
            List<Realm> realms;
            synchronized (this) {
                Map<RealmObject, RealmObject> done = new IdentityHashMap<>();
                // Unmanaged objects linked from stored rows become rows only here or in insert.
                // Realm copies them in as the setter runs, so a query later in the same
                // transaction finds them there but not in this stub.
                for (Table table : new ArrayList<>(tables.values())) {
                    for (RealmObject row : new ArrayList<>(table.rows)) adopt(row, done);
                }
                version++;
                realms = new ArrayList<>(looperRealms);
            }
            for (Realm realm : realms) realm.postRefresh();
        }

        /** Links set on a stored object to objects not yet stored are stored too, as Realm's setters do. */
        private void adopt(RealmObject object, Map<RealmObject, RealmObject> done) {
            Schema schema = Schema.of(object.getClass());
            for (Field field : schema.links) {
                Object value = schema.get(object, field);
                if (value == null && field.getType() == RealmList.class) {
                    schema.set(object, field, new RealmList<>());
                } else if (value instanceof RealmObject && ((RealmObject) value).realmStore != this) {
                    schema.set(object, field, copy((RealmObject) value, true, done));
                } else if (value instanceof RealmList) {
                    @SuppressWarnings("unchecked") RealmList<Object> list = (RealmList<Object>) value;
                    for (int i = 0; i < list.size(); i++) {
                        Object element = list.get(i);
                        if (element instanceof RealmObject && ((RealmObject) element).realmStore != this) {
                            list.set(i, copy((RealmObject) element, true, done));
                        }
                    }
                }
            }
        }

        synchronized void insert(RealmObject object) {
            Table table = table(object.getClass());
            object.realmStore = this;
            table.rows.add(object);
            if (table.schema.primaryKey != null) table.byKey.put(Schema.key(table.schema.get(object, table.schema.primaryKey)), object);
            adopt(object, new IdentityHashMap<>());
            version++;
        }

        @SuppressWarnings("unchecked")
        synchronized <E extends RealmObject> E copy(E source, boolean update) {
            return (E) copy(source, update, new IdentityHashMap<>());
        }

        private RealmObject copy(RealmObject source, boolean update, Map<RealmObject, RealmObject> done) {
            if (source.realmStore == this) {
                if (source.realmDeleted) throw new IllegalArgumentException("Only valid managed objects can be copied into Realm.");
                adopt(source, done);
                return source;
            }
            RealmObject target = done.get(source);
            if (target != null) return target;
            Schema schema = Schema.of(source.getClass());
            if (schema.primaryKey != null) {
                Object key = schema.get(source, schema.primaryKey);
                target = table(source.getClass()).byKey.get(Schema.key(key));
                if (target != null && !update) throw new IllegalArgumentException("Primary key value already exists: " + key);
            }
            boolean created = target == null;
            if (created) target = schema.newInstance();
            done.put(source, target);
            for (Field field : schema.fields) schema.set(target, field, copyValue(schema.get(source, field), update, done));
            if (created) insert(target);
            return target;
        }

        private Object copyValue(Object value, boolean update, Map<RealmObject, RealmObject> done) {
            if (value instanceof RealmObject) return copy((RealmObject) value, update, done);
            if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) list.add(copyValue(element, update, done));
                return list;
            }
            if (value instanceof Date) return new Date(((Date) value).getTime());
            return value;
        }

        /** Removes the objects and, as Realm does, clears the links that pointed at them. */
        synchronized void delete(Collection<? extends RealmObject> objects) {
            checkWrite(this);
            Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
            for (RealmObject object : objects) {
                if (object.realmStore != this || object.realmDeleted) continue;
                gone.add(object);
                object.realmDeleted = true;
                Table table = table(object.getClass());
                if (table.schema.primaryKey != null) {
                    table.byKey.remove(Schema.key(table.schema.get(object, table.schema.primaryKey)), object);
                }
            }
            if (gone.isEmpty()) return;
            for (Table table : tables.values()) {
                table.rows.removeIf(gone::contains);
                for (RealmObject row : table.rows) {
                    for (Field field : table.schema.links) {
                        Object value = table.schema.get(row, field);
                        if (value instanceof RealmList) ((RealmList<?>) value).removeIf(gone::contains);
                        else if (value != null && gone.contains(value)) table.schema.set(row, field, null);
                    }
                }
            }
            version++;
        }

        synchronized void deleteAll() {
            for (Table table : tables.values()) {
                for (RealmObject row : table.rows) row.realmDeleted = true;
                table.rows.clear();
                table.byKey.clear();
            }
            version++;
        }

        /** Keys that name no field are skipped; for an update only the keys given are written. */
        synchronized RealmObject fromJson(Class<?> clazz, JSONObject json, boolean update) throws JSONException {
            Schema schema = Schema.of(clazz);
            RealmObject target = null;
            if (schema.primaryKey != null) {
                String keyName = null;
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String name = keys.next();
                    if (schema.field(name) == schema.primaryKey) keyName = name;
                }
                if (keyName == null) {
                    throw new IllegalArgumentException("JSON object doesn't have the primary key field '" + schema.primaryKey.getName() + "'.");
                }
                Object key = jsonValue(schema.primaryKey, json, keyName, update);
                target = table(clazz).byKey.get(Schema.key(key));
                if (target != null && !update) throw new IllegalArgumentException("Primary key value already exists: " + key);
            }
            boolean created = target == null;
            if (created) target = schema.newInstance();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String name = keys.next();
                Field field = schema.field(name);
                if (field != null) schema.set(target, field, jsonValue(field, json, name, update));
            }
            if (created) insert(target);
            return target;
        }

        private Object jsonValue(Field field, JSONObject json, String name, boolean update) throws JSONException {
            Class<?> type = field.getType();
            if (json.isNull(name)) {
                if (type.isPrimitive()) throw new IllegalArgumentException("Trying to set non-nullable field '" + field.getName() + "' to null.");
                return type == RealmList.class ? new RealmList<>() : null;
            }
            if (RealmObject.class.isAssignableFrom(type)) return fromJson(type, json.getJSONObject(name), update);
            if (type != RealmList.class) return Schema.scalar(type, json.get(name), field.getName());
            Type generic = field.getGenericType();
            Class<?> element = generic instanceof ParameterizedType
                    ? (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0] : Object.class;
            JSONArray array = json.getJSONArray(name);
            RealmList<Object> list = new RealmList<>();
            for (int i = 0; i < array.length(); i++) {
                if (array.isNull(i)) list.add(null);
                else if (RealmObject.class.isAssignableFrom(element)) list.add(fromJson(element, array.getJSONObject(i), update));
                else list.add(Schema.scalar(element, array.get(i), field.getName()));
            }
            return list;
        }
    }

    private static final class Table {
        final Schema schema;
        final List<RealmObject> rows = new ArrayList<>();
        final Map<Object, RealmObject> byKey = new HashMap<>();

        Table(Schema schema) {
            this.schema = schema;
        }
    }

    /**
     * The stored fields of an entity class (its own and inherited ones, neither static nor
     * transient). A name given to a query or found in JSON is the field's name, else a Gson
     * @SerializedName value, else the snake_case form of a camelCase field name.
     */
    static final class Schema {
        private static final Map<Class<?>, Schema> CACHE = new ConcurrentHashMap<>();
        private static final Pattern NET_DATE = Pattern.compile("/Date\\((-?\\d+)\\)/");

        final Class<?> type;
        final List<Field> fields = new ArrayList<>();
        final List<Field> links = new ArrayList<>();
        final Field primaryKey;
        private final Map<String, Field> names = new HashMap<>();

        static Schema of(Class<?> type) {
            Schema schema = CACHE.get(type);
            if (schema == null) CACHE.put(type, schema = new Schema(type));
            return schema;
        }

        private Schema(Class<?> type) {
            this.type = type;
            Field key = null;
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || field.getName().contains("$")) continue;
                    field.setAccessible(true);
                    fields.add(field);
                    if (field.getType() == RealmList.class || RealmObject.class.isAssignableFrom(field.getType())) links.add(field);
                    if (field.isAnnotationPresent(PrimaryKey.class)) key = field;
                }
            }
            primaryKey = key;
            for (Field field : fields) names.putIfAbsent(field.getName(), field);
            // Besides field names, this stub also resolves Gson @SerializedName values and
            // alternates, then snake_case forms, for queries and JSON import; Realm's own JSON
            // import and queries use neither Gson annotations nor derived snake_case names.
            for (Field field : fields) {
                for (Annotation annotation : field.getAnnotations()) {
                    if (!annotation.annotationType().getName().equals("com.google.gson.annotations.SerializedName")) continue;
                    try {
                        names.putIfAbsent((String) annotation.annotationType().getMethod("value").invoke(annotation), field);
                        for (String alternate : (String[]) annotation.annotationType().getMethod("alternate").invoke(annotation)) {
                            names.putIfAbsent(alternate, field);
                        }
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            for (Field field : fields) names.putIfAbsent(field.getName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(), field);
        }

        Field field(String name) {
            return names.get(name);
        }

        Field require(String name) {
            Field field = names.get(name);
            if (field == null) {
                throw new IllegalArgumentException("Invalid field name: '" + name + "' does not exist in schema for '" + type.getSimpleName() + "'.");
            }
            return field;
        }

        Object get(Object object, Field field) {
            try {
                return field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(Object object, Field field, Object value) {
            try {
                field.set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        RealmObject newInstance() {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return (RealmObject) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(type.getName() + " needs a constructor without arguments", e);
            }
        }

        /** Primary keys of any integer type compare as longs. */
        static Object key(Object value) {
            return value instanceof Number ? (Object) ((Number) value).longValue() : value;
        }

        /** Converts a JSON value to a field type the way org.json's getters coerce it. */
        static Object scalar(Class<?> type, Object value, String name) {
            if (type == String.class) return value instanceof String ? value : String.valueOf(value);
            if (type == boolean.class || type == Boolean.class) {
                if (value instanceof Boolean) return value;
                if ("true".equalsIgnoreCase(String.valueOf(value)) || "false".equalsIgnoreCase(String.valueOf(value))) {
                    return Boolean.valueOf(String.valueOf(value));
                }
                throw new IllegalArgumentException("Field '" + name + "': " + value + " is not a boolean");
            }
            if (type == Date.class) return value instanceof Number ? new Date(((Number) value).longValue()) : date(String.valueOf(value));
            Number number;
            try {
                number = value instanceof Number ? (Number) value : new BigDecimal(String.valueOf(value));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Field '" + name + "': " + value + " is not a number", e);
            }
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            if (type == short.class || type == Short.class) return number.shortValue();
            if (type == byte.class || type == Byte.class) return number.byteValue();
            throw new IllegalArgumentException("Field '" + name + "' of type " + type.getName() + " cannot be read from JSON");
        }

        /** "/Date(millis)/" or ISO 8601 (a missing zone is UTC). */
        private static Date date(String text) {
            Matcher matcher = NET_DATE.matcher(text);
            if (matcher.matches()) return new Date(Long.parseLong(matcher.group(1)));
            String iso = text.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
            try {
                return Date.from(OffsetDateTime.parse(iso).toInstant());
            } catch (DateTimeParseException notOffset) {
                try {
                    return Date.from(LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC));
                } catch (DateTimeParseException notLocal) {
                    try {
                        return Date.from(LocalDate.parse(iso).atStartOfDay().toInstant(ZoneOffset.UTC));
                    } catch (DateTimeParseException e) {
                        throw new IllegalArgumentException("Cannot read a date from " + text, e);
                    }
                }
            }
        }

        /** A snapshot of an object's values, links followed to the given depth, to tell modified rows. */
        static Object state(Object value, int depth) {
            if (value instanceof RealmObject) {
                if (depth == 0) return value;
                Schema schema = of(value.getClass());
                List<Object> out = new ArrayList<>();
                out.add(value);
                for (Field field : schema.fields) out.add(state(schema.get(value, field), depth - 1));
                return out;
            }
            if (value instanceof List) {
                List<Object> out = new ArrayList<>();
                for (Object element : (List<?>) value) out.add(state(element, depth));
                return out;
            }
            if (value instanceof Date) return ((Date) value).getTime();
            return value;
        }
    }
}
