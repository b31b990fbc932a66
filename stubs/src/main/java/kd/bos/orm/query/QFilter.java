// Plain stand-in of the host platform: a filter evaluated in memory against a row of the store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static boolean matchesAll(DynamicObject row, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.matches(row)) {
                return false;
            }
        }
        return true;
    }

    /** Evaluates this filter and its nested and/or parts left to right against one row. */
    public boolean matches(DynamicObject row) {
        boolean result = matchSelf(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).matches(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean matchSelf(DynamicObject row) {
        if (property == null || "1".equals(property)) {
            return value == null || compare(1, cp, value);
        }
        List<Object> candidates = valuesAt(row, property);
        for (Object candidate : candidates) {
            if (compare(candidate, cp, value)) {
                return true;
            }
        }
        return false;
    }

    /** Values at a dotted path; a path through an entry yields one value per entry row. */
    static List<Object> valuesAt(Object current, String path) {
        if (current == null) {
            return Collections.singletonList(null);
        }
        if (current instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) current) {
                all.addAll(valuesAt(row, path));
            }
            return all.isEmpty() ? Collections.singletonList(null) : all;
        }
        if (!(current instanceof DynamicObject)) {
            return Collections.singletonList("id".equals(path) ? current : null);
        }
        DynamicObject obj = (DynamicObject) current;
        if (obj.getValues().containsKey(path)) {
            return Collections.singletonList(obj.getValues().get(path));
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return Collections.singletonList(null);
        }
        String field = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object next = obj.getValues().get(field);
        if (next != null && !"id".equals(rest) && !(next instanceof DynamicObjectCollection)
                && !(next instanceof DynamicObject && ((DynamicObject) next).getValues().containsKey(rest.split("\\.")[0]))) {
            DynamicObject row = host.Store.resolve(field, next instanceof DynamicObject ? ((DynamicObject) next).getPkValue() : next);
            if (row != null) {
                next = row;
            }
        }
        return valuesAt(next, rest);
    }

    static boolean compare(Object actual, String cp, Object expected) {
        Object left = actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual;
        switch (cp) {
            case "=":
                return equal(left, expected);
            case "!=":
            case "<>":
                return !equal(left, expected);
            case "in":
                return in(left, expected);
            case "not in":
                return !in(left, expected);
            case "is null":
                return left == null || "".equals(left) || (left instanceof Number && ((Number) left).longValue() == 0L);
            case "is not null":
                return left != null;
            case "like":
            case "ilike":
                return left != null && like(left.toString(), String.valueOf(expected), "ilike".equals(cp));
            case "not like":
                return left == null || !like(left.toString(), String.valueOf(expected), false);
            case ">":
                return order(left, expected) > 0;
            case ">=":
                return order(left, expected) >= 0;
            case "<":
                return order(left, expected) < 0;
            case "<=":
                return order(left, expected) <= 0;
            default:
                throw new IllegalArgumentException("compare operator " + cp);
        }
    }

    private static boolean in(Object left, Object expected) {
        for (Object e : asList(expected)) {
            if (equal(left, e)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> asList(Object expected) {
        if (expected instanceof Collection) {
            return new ArrayList<>((Collection<?>) expected);
        }
        if (expected instanceof Object[]) {
            return Arrays.asList((Object[]) expected);
        }
        if (expected != null && expected.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(expected); i++) {
                list.add(java.lang.reflect.Array.get(expected, i));
            }
            return list;
        }
        return Collections.singletonList(expected);
    }

    public static boolean equal(Object left, Object right) {
        if (right instanceof DynamicObject) {
            right = ((DynamicObject) right).getPkValue();
        }
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        if (left == null || right == null) {
            return left == right || (left == null && isZeroOrEmpty(right)) || (right == null && isZeroOrEmpty(left));
        }
        BigDecimal l = number(left);
        BigDecimal r = number(right);
        if (l != null && r != null) {
            return l.compareTo(r) == 0;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return bool(left) == bool(right);
        }
        if (left instanceof Date || right instanceof Date) {
            return order(left, right) == 0;
        }
        return left.toString().equals(right.toString());
    }

    private static boolean isZeroOrEmpty(Object v) {
        return "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L);
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int order(Object left, Object right) {
        if (left == null || right == null) {
            return left == right ? 0 : (left == null ? -1 : 1);
        }
        BigDecimal l = number(left);
        BigDecimal r = number(right);
        if (l != null && r != null) {
            return l.compareTo(r);
        }
        if (left instanceof Date || right instanceof Date) {
            Date ld = DynamicObject.toDate(left);
            Date rd = DynamicObject.toDate(right);
            if (ld != null && rd != null) {
                return ld.compareTo(rd);
            }
        }
        if (left instanceof Comparable && left.getClass() == right.getClass()) {
            return ((Comparable) left).compareTo(right);
        }
        return left.toString().compareTo(right.toString());
    }

    private static boolean like(String text, String pattern, boolean ignoreCase) {
        StringBuilder regex = new StringBuilder();
        for (char c : (ignoreCase ? pattern.toLowerCase() : pattern).toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        if (ignoreCase) {
            return text.toLowerCase().matches(regex.toString());
        }
        return text.matches(regex.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.toString();
    }
}
