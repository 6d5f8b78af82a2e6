/*
 * Reads and writes basedata references by long primary key so callers never need the full
 * referenced object; the copy method chains the getter and setter.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;

/**
 * 基础资料引用字段按主键（long）读写
 */
public final class DynamicObjectUtils {
    private DynamicObjectUtils() {
    }

    /**
     * 按主键设置引用字段，主键为 0 时清空
     */
    public static void setDynamicObjectLPkValue(DynamicObject obj, String prop, long pk) {
        if (pk == 0L) {
            obj.set(prop, null);
        } else {
            // Writing the prop_id key sets the reference by id alone.
            obj.set(prop + "_id", pk);
        }
    }

    /**
     * 引用字段的主键；既支持完整对象（值为引用对象），也支持查询结果行（值为主键），为空时返回 0
     */
    public static long getDynamicObjectLPkValue(DynamicObject obj, String prop) {
        if (obj == null) {
            return 0L;
        }
        // Branches on the property type so both shapes give the same long id.
        return obj.getDynamicObjectType().getProperty(prop) instanceof BasedataProp ? obj.getLong(prop + "_id")
                : obj.getLong(prop);
    }

    public static void copyDynamicObjectLPkValue(DynamicObject src, String srcProp, DynamicObject tgt, String tgtProp) {
        // A zero source id clears the target field rather than writing 0.
        setDynamicObjectLPkValue(tgt, tgtProp, getDynamicObjectLPkValue(src, srcProp));
    }
}
