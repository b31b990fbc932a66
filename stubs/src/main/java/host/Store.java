// Plain stand-in of the host platform: the one in-memory store of business data (entity name ->
// rows by id), seeded from the JSON file named by "host.data" and dumped to "host.dump".
package host;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Keeps each entity's rows in JVM memory, keyed by entity name (or the name its $tables entry maps
 * to) and then by id. The first call loads the host.data seed unless seedJson already ran. Reads
 * hand out deep copies, so changes reach the store only through save. Ids come from one counter
 * that seeded and saved ids raise.
 */
public final class Store {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> META = new LinkedHashMap<>();
    private static final Map<String, String> REFS = new LinkedHashMap<>();
    private static final Map<String, String> TABLE_OF = new LinkedHashMap<>();
    private static final AtomicLong LAST_ID = new AtomicLong();
    private static boolean loaded;

    private Store() {
    }

    private static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        String data = System.getProperty("host.data");
        if (data != null && !data.isEmpty()) {
            seed(new File(data));
        }
    }

    /** Empties the store and loads the rows of a JSON seed file. */
    public static synchronized void seed(File file) {
        try {
            seedJson(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    /** Empties the store and loads the rows of a JSON text. */
    @SuppressWarnings("unchecked")
    public static synchronized void seedJson(String json) {
        loaded = true;
        TABLES.clear();
        META.clear();
        REFS.clear();
        TABLE_OF.clear();
        LAST_ID.set(0L);
        try {
            Map<String, Object> root = new ObjectMapper().readValue(json, LinkedHashMap.class);
            for (Map.Entry<String, Object> table : root.entrySet()) {
                if ("$meta".equals(table.getKey())) {
                    META.putAll((Map<String, Map<String, Object>>) table.getValue());
                    continue;
                }
                if ("$refs".equals(table.getKey())) {
                    REFS.putAll((Map<String, String>) table.getValue());
                    continue;
                }
                if ("$tables".equals(table.getKey())) {
                    TABLE_OF.putAll((Map<String, String>) table.getValue());
                    continue;
                }
                for (Object row : (List<Object>) table.getValue()) {
                    save(toObject(table.getKey(), (Map<String, Object>) row));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("bad seed", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(String entity, Map<String, Object> map) {
        DynamicObject obj = new DynamicObject(entity);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) {
                v = toObject(null, (Map<String, Object>) v);
            } else if (v instanceof List && !((List<Object>) v).isEmpty() && ((List<Object>) v).get(0) instanceof Map) {
                DynamicObjectCollection coll = new DynamicObjectCollection(null, obj);
                for (Object o : (List<Object>) v) {
                    coll.add(toObject(null, (Map<String, Object>) o));
                }
                v = coll;
            } else if (v instanceof Double) {
                v = BigDecimal.valueOf((Double) v);
            } else if (v instanceof Integer) {
                v = ((Integer) v).longValue();
            }
            obj.getValues().put(e.getKey(), v);
        }
        return obj;
    }

    public static synchronized Map<String, Object> meta(String entity) {
        ensureLoaded();
        return entity == null ? null : META.get(entity);
    }

    /**
     * The row a reference field points at, when the seed's "$refs" part names the field's entity
     * ({"$refs":{"activity":"epa_activity"}}); null otherwise.
     */
    public static synchronized DynamicObject resolve(String field, Object ref) {
        ensureLoaded();
        String entity = REFS.get(field);
        if (entity == null || ref == null) {
            return null;
        }
        DynamicObject row = table(entity).get(DynamicObject.toLong(ref));
        return row == null ? null : copy(row);
    }

    public static synchronized String refEntity(String field) {
        ensureLoaded();
        return REFS.get(field);
    }

    public static synchronized long nextId() {
        ensureLoaded();
        return LAST_ID.incrementAndGet();
    }

    /** The rows of an entity; entities that the "$tables" part maps onto another share its rows. */
    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(TABLE_OF.getOrDefault(entity, entity), k -> new LinkedHashMap<>());
    }

    /** Rows of an entity that pass all filters, as copies, in store order. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        ensureLoaded();
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (QFilter.matchesAll(row, filters)) {
                rows.add(copy(row));
            }
        }
        return rows;
    }

    public static synchronized DynamicObject get(String entity, Object id) {
        ensureLoaded();
        DynamicObject row = table(entity).get(DynamicObject.toLong(id));
        return row == null ? null : copy(row);
    }

    /** Saves a copy of the object; an object with no id (or id 0) gets a new one, set on it too. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        ensureLoaded();
        giveIds(obj);
        long id = DynamicObject.toLong(obj.getPkValue());
        DynamicObject saved = copy(obj);
        DynamicObject old = table(obj.getEntityName()).get(id);
        if (old != null) {
            // fields the saved object does not carry keep their stored values
            for (Map.Entry<String, Object> e : old.getValues().entrySet()) {
                // A key present with a null value counts as carried, so it clears the stored
                // value.
                if (!saved.getValues().containsKey(e.getKey())) {
                    saved.getValues().put(e.getKey(), e.getValue());
                }
            }
        }
        table(obj.getEntityName()).put(id, saved);
        // The caller's own object comes back, with any new ids set on it, while the store keeps a
        // separate copy.
        return obj;
    }

    private static void giveIds(DynamicObject obj) {
        long id = DynamicObject.toLong(obj.getPkValue());
        if (id == 0L) {
            // If the seed holds ids 5 and 9, LAST_ID rises to 9, so the next object saved without
            // an id gets 10; entry rows in collections are numbered from the same counter.
            obj.set("id", nextId());
        } else if (id > LAST_ID.get()) {
            LAST_ID.set(id);
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    giveIds(entry);
                }
            }
        }
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        ensureLoaded();
        int before = table(entity).size();
        table(entity).values().removeIf(row -> QFilter.matchesAll(row, filters));
        return before - table(entity).size();
    }

    public static synchronized boolean deleteById(String entity, Object id) {
        ensureLoaded();
        return table(entity).remove(DynamicObject.toLong(id)) != null;
    }

    /** A deep copy: nested objects and entries are copied too. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getEntityName());
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            copy.getValues().put(e.getKey(), copyValue(e.getValue(), copy));
        }
        return copy;
    }

    private static Object copyValue(Object v, DynamicObject parent) {
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = new DynamicObjectCollection(null, parent);
            for (DynamicObject row : (DynamicObjectCollection) v) {
                coll.add(copy(row));
            }
            return coll;
        }
        return v;
    }

    /** Sorts rows by an order clause such as "createtime desc, id". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> c = (a, b) -> QFilter.order(a.get(field), b.get(field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        rows.sort(comparator);
    }

    /** The store as plain maps and lists, for the JSON dump. */
    public static synchronized Map<String, Object> snapshot() {
        ensureLoaded();
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> t : TABLES.entrySet()) {
            if (t.getValue().isEmpty()) {
                continue;
            }
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : t.getValue().values()) {
                rows.add(plain(row));
            }
            root.put(t.getKey(), rows);
        }
        return root;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) v).getValues().entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(plain(o));
            }
            return list;
        }
        if (v instanceof Object[]) {
            return plain(java.util.Arrays.asList((Object[]) v));
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof Number || v instanceof Boolean || v instanceof String || v == null) {
            return v;
        }
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return map;
        }
        return v.toString();
    }

    public static void dump(File file) {
        try {
            new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writeValue(file, snapshot());
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }
}
