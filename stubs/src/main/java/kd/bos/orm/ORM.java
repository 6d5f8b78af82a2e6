// Stand-in of the platform: creates data entities.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity, Object pk) {
        DynamicObject obj = new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
        obj.set("id", pk);
        return obj;
    }
}
