/*
 * Change status code read through getValue; CHANGING holds the stored string "B".
 */
package kd.occ.ocbase.common.enums.changemodel;

/**
 * 变更状态
 */
public enum BizChangeStatusEnum {
    CHANGING("B");

    private final String value;

    BizChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
