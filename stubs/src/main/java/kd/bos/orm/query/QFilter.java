// Stand-in of the platform: a filter condition over dotted property paths. and/or add to this filter
// (evaluated left to right) and return it. A reference compares by its pk, a boolean as "1"/"0".
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.BasedataProp;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Whether a data entity passes this filter (any value reached through entry rows may match). */
    public boolean test(DynamicObject obj) {
        boolean result = values(obj, property).stream().anyMatch(this::matches);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** The values at a dotted path; a reference at the end of the path (or before ".id") gives its pk. */
    public static List<Object> values(Object obj, String path) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.trim().split("\\."), 0, out);
        return out;
    }

    private static void collect(Object cur, String[] parts, int i, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) cur).forEach(row -> collect(row, parts, i, out));
            return;
        }
        if (i == parts.length || !(cur instanceof DynamicObject)) {
            out.add(i == parts.length ? cur : null);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        String rest = String.join(".", Arrays.copyOfRange(parts, i, parts.length));
        if (parts.length - i > 1 && obj.containsProperty(rest)) {
            out.add(obj.get(rest));
            return;
        }
        boolean isRef = obj.getDynamicObjectType().getProperty(parts[i]) instanceof BasedataProp;
        if (isRef && (i == parts.length - 1 || (i == parts.length - 2 && "id".equalsIgnoreCase(parts[i + 1])))) {
            out.add(obj.get(parts[i] + "_id"));
            return;
        }
        collect(obj.get(parts[i]), parts, i + 1, out);
    }

    private boolean matches(Object actual) {
        Object a = norm(actual);
        switch (cp) {
            case "=":
                return Objects.equals(a, norm(value));
            // A row whose value is null passes != and not in against a non-null value in this
            // stub, while in SQL a comparison with NULL is never true, so such a row would be left
            // out.
            case "!=":
            case "<>":
                return !Objects.equals(a, norm(value));
            case "in":
                return normAll(value).contains(a);
            case "not in":
                return !normAll(value).contains(a);
            case "like":
                // Only % acts as a wildcard in this stub, and an underscore matches just an
                // underscore, whereas in SQL LIKE an underscore stands for any one character.
                String regex = Arrays.stream(value.toString().split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
                return a != null && a.toString().matches(regex);
            default:
                if (a == null || value == null) {
                    return false;
                }
                int c = compare(a, norm(value));
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private static List<Object> normAll(Object value) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        return items.stream().map(QFilter::norm).collect(Collectors.toList());
    }

    /** A value in comparable form: pk for objects, "1"/"0" for booleans, plain numbers as text. */
    public static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v instanceof Date) {
            return v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        String s = v.toString();
        if (s.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(s).stripTrailingZeros().toPlainString();
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    public static int compare(Object a, Object b) {
        if (a instanceof String && b instanceof String && ((String) a).matches("-?\\d+(\\.\\d+)?")
                && ((String) b).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) a).compareTo(new BigDecimal((String) b));
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + nests.stream().map(n -> " " + n[0] + " (" + n[1] + ")").collect(Collectors.joining());
    }
}
