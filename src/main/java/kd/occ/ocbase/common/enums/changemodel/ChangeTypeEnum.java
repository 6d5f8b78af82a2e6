/*
 * Entry change type codes read through getValue: UPDATE stores "B" and CANCEL stores "C".
 */
package kd.occ.ocbase.common.enums.changemodel;

/**
 * 分录变更类型：新增、修改、取消
 */
public enum ChangeTypeEnum {
    UPDATE("B"),
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
