// Small working replacement of a sibling module: query, load, save, update and delete of one
// entity on the in-memory store (host.Store).
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    // ---- reads ----

    protected List<DynamicObject> rows(String selectFields, QFilter[] filters, String orderBy, int top) {
        // Here selectFields only adds aliases, so each returned row carries every stored field,
        // whereas the host's query gives back just the selected fields.
        List<DynamicObject> rows = Store.query(entityName, filters);
        Store.sort(rows, orderBy);
        if (top >= 0 && rows.size() > top) {
            rows = new ArrayList<>(rows.subList(0, top));
        }
        for (DynamicObject row : rows) {
            applyAliases(row, selectFields);
        }
        return rows;
    }

    /**
     * Like rows, but flat as a query of the original rows is: when an entry's fields are selected,
     * there is one row per entry row (holding only that entry row), kept when the filters match it.
     */
    protected List<DynamicObject> originalRows(String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> flat = new ArrayList<>();
        for (DynamicObject row : Store.query(entityName, filters)) {
            String entry = selectedEntry(row, selectFields);
            DynamicObjectCollection entries = entry == null ? null : (DynamicObjectCollection) row.getValues().get(entry);
            if (entries == null || entries.isEmpty()) {
                flat.add(row);
                continue;
            }
            for (DynamicObject entryRow : entries) {
                DynamicObject one = Store.copy(row);
                DynamicObjectCollection single = new DynamicObjectCollection(null, one);
                single.add(Store.copy(entryRow));
                one.getValues().put(entry, single);
                if (QFilter.matchesAll(one, filters)) {
                    flat.add(one);
                }
            }
        }
        Store.sort(flat, orderBy);
        if (top >= 0 && flat.size() > top) {
            flat = new ArrayList<>(flat.subList(0, top));
        }
        for (DynamicObject row : flat) {
            applyAliases(row, selectFields);
        }
        return flat;
    }

    private static String selectedEntry(DynamicObject row, String selectFields) {
        if (selectFields == null) {
            return null;
        }
        for (String field : selectFields.split(",")) {
            String path = field.trim().split("\\s+")[0];
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            if (row.getValues().get(head) instanceof DynamicObjectCollection) {
                return head;
            }
        }
        return null;
    }

    /** Selected "path as alias" fields are also set under their alias. */
    private static void applyAliases(DynamicObject row, String selectFields) {
        if (selectFields == null || !selectFields.toLowerCase().contains(" as ")) {
            return;
        }
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (parts.length == 2) {
                row.getValues().put(parts[1].trim(), row.get(parts[0].trim()));
            }
        }
    }

    private static QFilter[] one(QFilter filter) {
        return filter == null ? null : new QFilter[]{filter};
    }

    private static QFilter[] byId(Object pk) {
        return new QFilter[]{new QFilter("id", "=", pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk)};
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters, orderBy, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        return rows(selectFields, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return query("", filters, orderBy);
    }

    public DynamicObject queryOne(Object pk) {
        return first(rows("", byId(pk), null, 1));
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        if (pk instanceof QFilter[]) {
            return queryOne(selectFields, (QFilter[]) pk);
        }
        if (pk instanceof QFilter) {
            return queryOne(selectFields, one((QFilter) pk));
        }
        return first(rows(selectFields, byId(pk), null, 1));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return first(rows(selectFields, filters, null, 1));
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        return first(rows(selectFields, filters, orderBy, 1));
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection coll = new DynamicObjectCollection();
        coll.addAll(originalRows(selectFields, filters, orderBy, top));
        return coll;
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalArray(selectFields, filters, orderBy, -1);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy, int top) {
        return originalRows(selectFields, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return queryOriginalOne(selectFields, filters, null);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBy) {
        return first(originalRows(selectFields, filters, orderBy, 1));
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, one(filter));
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        if (pk instanceof QFilter[]) {
            return queryOriginalOne(selectFields, (QFilter[]) pk);
        }
        return first(originalRows(selectFields, byId(pk), null, 1));
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("", one(filter));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query("", new QFilter[]{new QFilter("id", "in", pks)});
    }

    /** Loads by primary key from the entity named here, whichever entity this helper is for. */
    public DynamicObject[] loadDynamicObjectArray(String entityName, Object[] pks) {
        return new HRBaseServiceHelper(entityName).loadDynamicObjectArray(pks);
    }

    /**
     * The rows as a DataSet. A selected path through an entry gives one row per entry row (a
     * header with no entry rows gives one row whose entry is empty), and the filters are checked
     * against each such row, so a filter on an entry field keeps only the matching entry rows.
     */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, selectFields, filters, null);
    }

    /** As queryDataSet, the rows sorted by the order clause. */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> flatRows = new ArrayList<>();
        // algoKey is ignored, and all stored rows of the entity are read and filtered in memory,
        // whereas the host sends the query and its filters to the database.
        for (DynamicObject row : Store.query(entityName, null)) {
            for (DynamicObject flat : flattenEntries(row, selectFields)) {
                if (QFilter.matchesAll(flat, filters)) {
                    flatRows.add(flat);
                }
            }
        }
        Store.sort(flatRows, orderBy);
        List<kd.bos.algo.Row> out = new ArrayList<>();
        for (DynamicObject flat : flatRows) {
            out.add(new kd.bos.algo.Row(flat));
        }
        return new kd.bos.algo.DataSet(out);
    }

    /** Copies of the row, one per combination of rows of the entries the selected paths pass through. */
    private static List<DynamicObject> flattenEntries(DynamicObject row, String selectFields) {
        List<DynamicObject> rows = new ArrayList<>();
        rows.add(row);
        List<String> entries = new ArrayList<>();
        for (String field : (selectFields == null ? "" : selectFields).split(",")) {
            String head = field.trim().split("\\s+")[0].split("\\.")[0];
            if (!entries.contains(head) && row.getValues().get(head) instanceof DynamicObjectCollection) {
                entries.add(head);
            }
        }
        for (String entry : entries) {
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject current : rows) {
                DynamicObjectCollection coll = (DynamicObjectCollection) current.getValues().get(entry);
                if (coll.isEmpty()) {
                    DynamicObject copy = Store.copy(current);
                    copy.getValues().put(entry, null);
                    next.add(copy);
                }
                for (DynamicObject entryRow : coll) {
                    DynamicObject copy = Store.copy(current);
                    copy.getValues().put(entry, Store.copy(entryRow));
                    next.add(copy);
                }
            }
            rows = next;
        }
        return rows;
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return query(selectFields, filters);
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.query(entityName, filters).isEmpty();
    }

    public boolean isExists(Object pk) {
        return isExists(byId(pk));
    }

    public int count(String selectFields, QFilter[] filters) {
        return Store.query(entityName, filters).size();
    }

    public int count(QFilter[] filters) {
        return count("", filters);
    }

    // ---- new objects ----

    public DynamicObject generateEmptyDynamicObject() {
        // This gives a bare object named after the entity, with no properties or default values,
        // unlike the host, which builds the new object from the entity's metadata.
        return new DynamicObject(entityName);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new DynamicObject(entryName);
    }

    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryName) {
        return parent.getDynamicObjectCollection(entryName);
    }

    // ---- writes ----

    /** Saves the object under its own entity, as the host does; an object without one goes under this helper's. */
    private DynamicObject write(DynamicObject obj) {
        if (obj.getEntityName() == null) {
            DynamicObject named = new DynamicObject(entityName);
            named.getValues().putAll(obj.getValues());
            Store.save(named);
            obj.set("id", named.getPkValue());
            return obj;
        }
        return Store.save(obj);
    }

    public Object saveOne(DynamicObject obj) {
        return write(obj);
    }

    public Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            write(obj);
        }
        return objs;
    }

    public Object[] save(DynamicObjectCollection objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    public Object save(DynamicObject obj) {
        return write(obj);
    }

    public Object[] update(DynamicObject[] objs) {
        return save(objs);
    }

    public Object updateOne(DynamicObject obj) {
        return write(obj);
    }

    public void updateDatas(DynamicObject[] objs) {
        save(objs);
    }

    public int deleteByFilter(QFilter[] filters) {
        return Store.delete(entityName, filters);
    }

    public void delete(Object[] pks) {
        Store.delete(entityName, new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))});
    }

    public void delete(List<?> pks) {
        delete(pks.toArray());
    }

    public void deleteOne(Object pk) {
        Store.deleteById(entityName, pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
    }
}
