/*
 * Reads a decimal property as a non-null value: a null object or a null property value both become
 * BigDecimal.ZERO.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public final class BigDecimalUtil {
    private BigDecimalUtil() {
    }

    public static BigDecimal getNullToZero(DynamicObject obj, String prop) {
        BigDecimal value = obj == null ? null : obj.getBigDecimal(prop);
        return value == null ? BigDecimal.ZERO : value;
    }
}
