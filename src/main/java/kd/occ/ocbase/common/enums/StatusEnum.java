/*
 * Document status codes exposed through getValue; AUDIT carries the stored code "C".
 */
package kd.occ.ocbase.common.enums;

/**
 * 单据状态：暂存、已提交、已审核
 */
public enum StatusEnum {
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
