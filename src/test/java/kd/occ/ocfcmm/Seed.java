/*
 * Test helper that creates and saves records through the platform's data services for the tests
 * and examples.
 */
package kd.occ.ocfcmm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds the store with the platform's own calls: a new record of an entity with the given field values
 * (name, value, name, value, ...), saved.
 */
public final class Seed {
    private Seed() {
    }

    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Values come as name-value pairs, so the loop steps by two; callers must pass an even
        // count.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
