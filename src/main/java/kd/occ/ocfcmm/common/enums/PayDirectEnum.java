/*
 * Payment-direction codes for fields holding "A" for receipts and "B" for payments.
 */
package kd.occ.ocfcmm.common.enums;

/**
 * 收付方向：收款、付款
 */
public enum PayDirectEnum {
    REC("A"),
    PAY("B");

    private final String value;

    PayDirectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
