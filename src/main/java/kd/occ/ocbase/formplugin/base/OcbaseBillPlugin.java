/*
 * Base bill plugin giving subclasses shorthand for reading field values and for setting them with
 * or without change events, plus a common enabled-and-audited filter for basedata pickers.
 */
package kd.occ.ocbase.formplugin.base;

import java.util.Date;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.status.Status;

/**
 * 单据插件基类：取值、赋值的便捷方法
 */
public class OcbaseBillPlugin extends AbstractBillPlugIn {

    /**
     * 给（分录）字段赋值；fireChangeEvent 为 false 时不触发值更新事件，只刷新界面
     */
    protected void setValue(String key, Object value, int row, boolean fireChangeEvent) {
        IDataModel model = this.getModel();
        if (fireChangeEvent) {
            model.setValue(key, value, row);
            return;
        }
        // endInit sits in finally so an exception cannot leave the model in init mode, where later
        // setValue calls would stay silent.
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
        // Needed because values written during init are not pushed to the page on their own.
        this.getView().updateView(key, row);
    }

    /**
     * 基础资料字段的主键，未录入时为 null
     */
    protected Object getF7PKValue(String key) {
        DynamicObject value = this.getF7Value(key);
        return value == null ? null : value.getPkValue();
    }

    protected DynamicObject getF7Value(String key) {
        // Casts without checking, so the key must name a basedata field.
        return (DynamicObject) this.getModel().getValue(key);
    }

    protected Date getDateFieldValue(String key) {
        return (Date) this.getModel().getValue(key);
    }

    /**
     * 可用基础资料：已启用且已审核
     */
    protected QFilter getCommonOwnerFitler() {
        return new QFilter("enable", "=", Enable.ENABLE.toString())
                .and(new QFilter("status", "=", Status.AUDITED.toString()));
    }
}
