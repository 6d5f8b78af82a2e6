package kd.occ.ocfcmm.common.enums;

/**
 * 折扣方式：无、折扣率(%)、单位折扣额
 */
public enum DiscountTypeEnum {
    NULL("A"),
    DISRATE("B"),
    UNITDIS("C");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
