/*
 * Review status codes stored as one-letter strings; getValue gives the stored code, e.g. "B" for
 * PASS.
 */
package kd.occ.ocfcmm.common.enums;

/**
 * 评审状态；未启用评审时为 INACTIVE
 */
public enum BizReviewStatusEnum {
    PASS("B"),
    INACTIVE("C");

    private final String value;

    BizReviewStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
