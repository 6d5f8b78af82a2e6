/*
 * Filing status code; only INACTIVE is defined, stored as the string "C".
 */
package kd.occ.ocfcmm.common.enums;

/**
 * 归档状态；未启用归档时为 INACTIVE
 */
public enum FilingStatusEnum {
    INACTIVE("C");

    private final String value;

    FilingStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
