/*
 * Helpers for building F7 picker queries: appending list filters and joining select columns.
 */
package kd.occ.ocbase.common.util;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public final class F7Utils {
    private F7Utils() {
    }

    /**
     * 在 F7 列表已有过滤条件上追加一个条件
     */
    public static void addF7Filter(BeforeF7SelectEvent evt, QFilter filter) {
        // A null filter is ignored; the cast requires the event's show parameter to be a
        // ListShowParameter.
        if (filter != null) {
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
        }
    }

    public static String getSelectCols(String... cols) {
        // Joins with commas, e.g. ("id", "name") gives "id,name".
        return String.join(",", cols);
    }
}
