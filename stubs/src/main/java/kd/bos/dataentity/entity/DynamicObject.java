// Plain stand-in of the host platform: an entity name plus an ordered map of property values.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Keeps property values in an insertion-ordered map with no schema, so any name can be set, and an
 * unknown name with nothing to resolve reads as null. get also walks dotted paths. Through the
 * store's $refs and the refEntity tag that getDynamicObject sets, it fills fields that a bare
 * reference lacks from the stored row.
 */
public class DynamicObject extends DataEntityBase implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** For a reference handed out by getDynamicObject: the entity whose row fills missing fields. */
    private transient String refEntity;

    public DynamicObject() {
    }

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject(DynamicObjectType type) {
        this.entityName = type == null ? null : type.getName();
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(entityName, this);
    }

    public DynamicObjectType getDynamicObjectType() {
        return getDataEntityType();
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** Walks a dotted path through nested objects; "x.id" on a bare id gives that id. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        // With "org" holding 5, get("org_id") becomes get("org.id"), and the bare-id branch below
        // returns 5.
        if (name.endsWith("_id") && values.containsKey(name.substring(0, name.length() - 3))) {
            // "field_id" is the id of the reference held in "field"
            return get(name.substring(0, name.length() - 3) + ".id");
        }
        int dot = name.indexOf('.');
        if (refEntity != null && !values.containsKey(dot < 0 ? name : name.substring(0, dot))) {
            DynamicObject row = host.Store.get(refEntity, getPkValue());
            return row == null ? null : row.get(name);
        }
        if (dot < 0) {
            return null;
        }
        String field = name.substring(0, dot);
        Object head = values.get(field);
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) head;
            String next = rest.split("\\.")[0];
            if (!ref.values.containsKey(next) && !"id".equals(rest)) {
                DynamicObject row = host.Store.resolve(field, ref.getPkValue());
                if (row != null) {
                    return row.get(rest);
                }
            }
            return ref.get(rest);
        }
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = (DynamicObjectCollection) head;
            // A path through an entry collection reads only its first row; an empty entry gives
            // null.
            return coll.isEmpty() ? null : coll.get(0).get(rest);
        }
        if (head != null && !(head instanceof Collection) && "id".equals(rest)) {
            return head;
        }
        if (head != null && !(head instanceof Collection)) {
            DynamicObject row = host.Store.resolve(field, head);
            return row == null ? null : row.get(rest);
        }
        return null;
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name) && values.get(name.substring(0, dot)) instanceof DynamicObject) {
            ((DynamicObject) values.get(name.substring(0, dot))).set(name.substring(dot + 1), value);
            return;
        }
        if (dot < 0 && name.endsWith("_id") && name.length() > 3 && !values.containsKey(name)) {
            // "field_id" sets the id of the reference held in "field"
            values.put(name.substring(0, name.length() - 3), value);
            return;
        }
        values.put(name, value);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        // Text is parsed as a double and truncated, so "3.9" gives 3; null or empty text gives 0.
        return v == null || "".equals(v.toString()) ? 0 : (int) Double.parseDouble(v.toString());
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if ("".equals(v.toString())) {
            return null;
        }
        return new BigDecimal(v.toString());
    }

    /** The value as getBigDecimal(name) gives it; an empty value is null when nullable, else zero. */
    public BigDecimal getBigDecimal(String name, boolean nullable) {
        BigDecimal value = getBigDecimal(name);
        return value == null && !nullable ? BigDecimal.ZERO : value;
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            if (v != null && ((DynamicObject) v).entityName == null && name.indexOf('.') < 0) {
                ((DynamicObject) v).refEntity = host.Store.refEntity(name);
            }
            return (DynamicObject) v;
        }
        // A reference stored as 0 counts as empty and gives null.
        if (v instanceof Number && ((Number) v).longValue() == 0L) {
            return null;
        }
        DynamicObject ref = new DynamicObject();
        ref.set("id", v);
        ref.refEntity = host.Store.refEntity(name.substring(name.lastIndexOf('.') + 1));
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(null, this);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o instanceof DynamicObject) {
                    coll.add((DynamicObject) o);
                }
            }
        }
        if (name.indexOf('.') < 0) {
            values.put(name, coll);
        }
        return coll;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).size() == 1) {
            // a flat query row holds one entry row: the entry's value is that row's id
            return toLong(((DynamicObjectCollection) v).get(0).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v == null || "".equals(v.toString())) {
            return 0L;
        }
        return new BigDecimal(v.toString()).longValue();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString();
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                return new java.text.SimpleDateFormat(p).parse(s);
            } catch (java.text.ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
