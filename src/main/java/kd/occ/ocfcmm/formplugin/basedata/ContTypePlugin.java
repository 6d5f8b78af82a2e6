/*
 * Customises the form for a contract category record, tying the plan-type lookup and its required
 * flag to other fields. At registration the plugin listens for lookups on the biztype field. When
 * the lookup opens, it filters the list by domain according to the pay direction, or refuses to
 * open if none is chosen. After data binding, a saved record that is referenced elsewhere has its
 * key fields locked. The biztype required flag follows isexecute, both on load and whenever that
 * field changes.
 */
package kd.occ.ocfcmm.formplugin.basedata;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.occ.ocfcmm.common.enums.PayDirectEnum;

/**
 * ClassName: ContTypePlugin <br/>
 * Description: 合同类别动态表单插件 <br/>
 */
public class ContTypePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 获取控件实例
        BasedataEdit biztype = getControl("biztype");
        // 添加F7选择事件监听
        if (biztype != null) {
            // Without this registration beforeF7Select is never called, so the lookup would open
            // unfiltered.
            biztype.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 功能描述:
     * 绑定数据,字段禁用
     * @params: [e]
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 加载数据
        Object pkValue = this.getModel().getDataEntity().getPkValue();

        // The cast assumes a Long key; a zero key skips the reference lookup, leaving all fields
        // editable.
        if (0 != (Long) pkValue) {
            boolean isRef = BaseDataRefrenceHelper.isRefrenced(this.getModel().getDataEntityType().getName(), pkValue);
            if (isRef) {
                // Once referenced, these fields are disabled; unreferenced records keep the
                // editability set by the form.
                this.getView().setEnable(false, "paydirect", "excutecontrol", "isexecute", "biztype", "conmprop", "contcategory", "group", "issys");
            }
        }
        // 是否需要维护履约单
        boolean isexecute = (boolean) getModel().getValue("isexecute");
        // Runs on every bind so the required flag matches the loaded isexecute value before any
        // edit.
        disposeBiztype(isexecute);
    }

    /**
     * @desc:     F7字段过滤
     * @params:   [e]
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 获取F7事件所在的字段
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        switch (key) {
            // 【计划类型】
            case "biztype": {
                // 获取收支方向
                String payDirect = (String) getModel().getValue("paydirect");
                if (payDirect != null) {
                    // 设置相关过滤条件
                    QFilter filter = null;
                    // REC maps to domain "0" and PAY to "1"; any other direction adds no filter,
                    // so the list shows every plan type.
                    if (PayDirectEnum.REC.getValue().equals(payDirect)) {
                        filter = new QFilter("domain", "=", "0");
                    }
                    else if (PayDirectEnum.PAY.getValue().equals(payDirect)) {
                        filter = new QFilter("domain", "=", "1");
                    }
                    // 将过滤条件添加到F7过滤参数列表
                    if (filter != null) {
                        showParameter.getListFilterParameter().getQFilters().add(filter);
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请先选择收付方向。","ContTypePlugin_0","occ-ocfcmm-formplugin"));
                    // Cancelling stops the lookup list from opening until a pay direction is set.
                    e.setCancel(true);
                }
                break;
            }
        }
    }

    /**
     * @desc:     目标字段值变更
     * @params:   [e]
     * 是否需要维护履约单数据变化时触发
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("isexecute".equals(e.getProperty().getName())) {
            // Reads the first change entry's new value; the cast assumes it is a non-null boolean.
            disposeBiztype((boolean) e.getChangeSet()[0].getNewValue());
        }
    }

    private void disposeBiztype(boolean isexecute) {
        BasedataEdit bizType = getControl("biztype");
        // True makes biztype mandatory; false clears the requirement.
        bizType.setMustInput(Boolean.TRUE.equals(isexecute));
    }
}
