/*
 * Validity status code read through getValue; UNVALID holds the stored string "A".
 */
package kd.occ.ocbase.common.enums.changemodel;

/**
 * 生效状态
 */
public enum BizValidStatusEnum {
    UNVALID("A");

    private final String value;

    BizValidStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
