/*
 * Single enable flag whose toString yields "1", so it drops straight into query filter values.
 */
package kd.occ.ocbase.common.enums;

/**
 * 启用标志，以字符串值参与存储与过滤
 */
public enum Enable {
    ENABLE("1");

    private final String value;

    Enable(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
