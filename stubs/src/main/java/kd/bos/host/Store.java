// Stand-in of the platform's database: data entities in memory, per entity, by Long pk.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static long nextId = 100001L;

    private Store() {
    }

    /** Stores a copy of the object; a pk of 0 (also of entry rows) gets a new id first. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        DATA.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put((Long) obj.getPkValue(), obj.copy());
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<Long, DynamicObject> rows = DATA.get(entity);
        if (rows == null || pk == null || pk.toString().isEmpty()) {
            return null;
        }
        DynamicObject obj = rows.get(pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString()));
        return obj == null ? null : obj.copy();
    }

    /** Copies of all stored objects of an entity. */
    public static synchronized List<DynamicObject> list(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        DATA.getOrDefault(entity, Map.of()).values().forEach(o -> result.add(o.copy()));
        return result;
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(DATA.keySet());
    }

    public static synchronized void reset() {
        DATA.clear();
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || ((Long) pk) == 0L) {
            obj.set("id", nextId++);
        } else if ((Long) pk >= nextId) {
            nextId = (Long) pk + 1;
        }
        for (String entry : obj.getDataEntityType().getProperties().stream()
                .filter(p -> obj.get(p.getName()) instanceof DynamicObjectCollection).map(p -> p.getName()).toList()) {
            obj.getDynamicObjectCollection(entry).forEach(Store::assignIds);
        }
    }
}
