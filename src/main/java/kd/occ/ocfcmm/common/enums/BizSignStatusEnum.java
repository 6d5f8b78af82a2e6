/*
 * Signing status codes stored as one-letter strings, from "A" for unsigned to "E" for signed, with
 * "F" for INACTIVE.
 */
package kd.occ.ocfcmm.common.enums;

/**
 * 签署状态；撤销签署后回到未签署（A）
 */
public enum BizSignStatusEnum {
    UNSIGN("A"),
    UPLOADFINISH("B"),
    PARTASIGN("C"),
    PARTBSIGN("D"),
    SIGN("E"),
    INACTIVE("F");

    private final String value;

    BizSignStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
