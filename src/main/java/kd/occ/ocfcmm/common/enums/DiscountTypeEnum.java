/*
 * Discount-method codes stored as strings; compare field values with getValue, such as "C" for a
 * percentage rate.
 */
package kd.occ.ocfcmm.common.enums;

/**
 * 折扣方式：无、单位折扣额、折扣率(%)
 */
public enum DiscountTypeEnum {
    NULL("A"),
    UNITDIS("B"),
    DISRATE("C");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
