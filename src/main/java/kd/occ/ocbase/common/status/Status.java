/*
 * Data status codes whose toString gives the stored value, e.g. AUDITED yields "C" for filters.
 */
package kd.occ.ocbase.common.status;

/**
 * 数据状态：暂存、已提交、已审核
 */
public enum Status {
    SAVED("A"),
    SUBMITED("B"),
    AUDITED("C");

    private final String value;

    Status(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
