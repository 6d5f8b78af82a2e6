// Stand-in of the platform: whether other data in the store reference a record.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entityName, Object pk) {
        for (String entity : Store.entities()) {
            for (EntityType type : MetadataServiceHelper.getDataEntityType(entity).getAllEntities().values()) {
                for (IDataEntityProperty prop : type.getProperties()) {
                    if (prop instanceof BasedataProp && entityName.equals(((BasedataProp) prop).getBaseEntityId())) {
                        String path = type.getName().equals(entity) ? prop.getName() : type.getName() + "." + prop.getName();
                        QFilter refers = new QFilter(path, "=", pk);
                        for (DynamicObject obj : Store.list(entity)) {
                            if (refers.test(obj)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
