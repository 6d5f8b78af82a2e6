// Stand-in of the platform: loads and creates data entities from the in-memory store.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    /**
     * selectFields is ignored here and in load, so the whole stored object comes back, unlike the
     * platform, which loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.load(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, "id", filters);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        MetadataServiceHelper.getDataEntityType(entity);
        return Store.list(entity).stream()
                .filter(o -> filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(o)))
                .toArray(DynamicObject[]::new);
    }

    /** Resolves every reference of the objects from the store. */
    public static void loadRefence(Object[] objs, DynamicObjectType type) {
        for (Object obj : objs) {
            for (IDataEntityProperty prop : type.getProperties()) {
                ((DynamicObject) obj).get(prop.getName());
            }
        }
    }
}
