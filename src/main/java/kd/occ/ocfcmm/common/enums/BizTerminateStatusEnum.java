/*
 * Terminate status code; only the terminated state is defined, stored as the string "B".
 */
package kd.occ.ocfcmm.common.enums;

/**
 * 终止状态
 */
public enum BizTerminateStatusEnum {
    TERMINATE("B");

    private final String value;

    BizTerminateStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
