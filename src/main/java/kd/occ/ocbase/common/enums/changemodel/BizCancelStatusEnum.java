/*
 * Cancel status code read through getValue; UNCANCEL holds the stored string "A".
 */
package kd.occ.ocbase.common.enums.changemodel;

/**
 * 作废状态
 */
public enum BizCancelStatusEnum {
    UNCANCEL("A");

    private final String value;

    BizCancelStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
