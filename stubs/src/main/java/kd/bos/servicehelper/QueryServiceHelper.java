// Stand-in of the platform: flat queries over the in-memory store. Each selected column is a property of the
// row, named as selected; a reference column holds the plain pk; selecting or filtering on an entry's field
// gives one row per matching entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        List<String> cols = Arrays.stream(selectFields.split(",")).map(String::trim).filter(c -> !c.isEmpty()).toList();
        List<String> paths = new ArrayList<>(cols);
        if (filters != null) {
            Arrays.stream(filters).filter(f -> f != null).forEach(f -> paths.add(f.getProperty()));
        }
        String entry = paths.stream().map(p -> p.split("\\.")[0])
                .filter(p -> !p.equals(entity) && type.getAllEntities().containsKey(p)).findFirst().orElse(null);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : Store.list(entity)) {
            for (DynamicObject candidate : expand(obj, entry)) {
                if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(candidate))) {
                    found.add(candidate);
                }
            }
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            found.sort(comparator(orderBy));
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject candidate : found) {
            DynamicObject row = new DynamicObject(rowType);
            for (String col : cols) {
                List<Object> values = QFilter.values(candidate, col);
                row.set(col, values.isEmpty() ? null : values.get(0));
            }
            result.add(row);
        }
        return result;
    }

    /** Sorts by "field [asc|desc], ..." (empty values first). */
    public static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> cmp = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] t = part.trim().split("\\s+");
            Comparator<DynamicObject> one = Comparator.comparing(o -> first(QFilter.values(o, t[0])),
                    Comparator.nullsFirst(QFilter::compare));
            cmp = cmp.thenComparing(t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? one.reversed() : one);
        }
        return cmp;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : QFilter.norm(values.get(0));
    }

    /** One copy of the object per row of the entry, each holding only that row. */
    private static List<DynamicObject> expand(DynamicObject obj, String entry) {
        if (entry == null || obj.getDynamicObjectCollection(entry).isEmpty()) {
            return List.of(obj);
        }
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
            DynamicObject copy = obj.copy();
            DynamicObjectCollection rows = copy.getDynamicObjectCollection(entry);
            rows.clear();
            rows.add(row);
            copies.add(copy);
        }
        return copies;
    }
}
