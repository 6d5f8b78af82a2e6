/*
 * Enable-status code; ENABLE stores "1", the value used when filtering for enabled records.
 */
package kd.occ.ocfcmm.common.enums;

/**
 * 启用状态
 */
public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
