/*
 * Limits the sales contract list to the distribution channel the workbench user logged in with. It
 * does this by adding an "orderchannel" equality filter to the event before the parent's filter
 * logic runs.
 */
package kd.occ.ocfcmm.formplugin.contract;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;

/**
 * @description:  销售合同-list
 */
public class SalContractB2bList extends SalContractList {

    /**
     * 数据权限设置
     * @param e 事件参数
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        //获取工作台用户登录分销渠道
        long orderChannelId = B2BUserHelper.getLoginChannelId();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("orderchannel", "=", orderChannelId));
        e.setCustomQFilters(filters);
        // The parent's setFilter runs after the channel filter is set, so it receives the event
        // with that filter already in place.
        super.setFilter(e);
    }
}
