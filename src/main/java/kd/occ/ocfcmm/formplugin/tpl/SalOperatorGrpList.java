/*
 * Narrows the sales record list by operator group for the orgs chosen in the main org filter. For
 * each org it builds a filter on operatorgroup. When the org's isolation parameter is on, only the
 * user's valid groups are allowed; otherwise all the org's XSZ groups and 0 are allowed. The
 * per-org filters are ORed together and appended to the list query.
 */
package kd.occ.ocfcmm.formplugin.tpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocfcmm.business.helper.AppParameterHelper;
import kd.occ.ocfcmm.business.helper.OperatorGroupHelper;
import kd.occ.ocfcmm.common.utils.FcmmCommonUtils;

/**
 * 经营团队 列表界面取值逻辑
 */
public class SalOperatorGrpList extends AbstractListPlugin {


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();

        long userId = UserServiceHelper.getCurrentUserId();
        List<QFilter> qFilters = e.getQFilters();
        for (QFilter qf : qFilters) {
            // If an id filter with a value is already present, the list is returned without a
            // group filter.
            if ("id".equals(qf.getProperty()) && null != qf.getValue()) {
                return;
            }
        }
        if (e.getMainOrgQFilter() == null) return;
        // The cast expects the main org filter's value to be an ArrayList of org ids.
        ArrayList<Long> orgIds = (ArrayList<Long>) e.getMainOrgQFilter().getValue();
        if (FcmmCommonUtils.isNull(orgIds)) return;
        QFilter q = null;
        for (Long orgId : orgIds) { // 可能一次查多个组织
            ArrayList<Long> opGrpList = OperatorGroupHelper.getOperatorGroupByOrg(orgId, "XSZ");
            Object operatorGroupIsolate = AppParameterHelper.getAppParameterByFormId(formId, orgId, "foperatorgroupisolate");
            if (operatorGroupIsolate instanceof Boolean && (Boolean) operatorGroupIsolate) {
                ArrayList<Long> arList = OperatorGroupHelper.getOperatorGroupByUser(orgId, userId, "XSZ");
                // Allowed ids are whatever getValidOperatorGroup returns from the org's groups and
                // the user's groups.
                ArrayList<Long> validList = OperatorGroupHelper.getValidOperatorGroup(opGrpList, arList);
                if (validList != null && validList.size() > 0) {
                    QFilter q2 = new QFilter("operatorgroup", "in", validList);
                    if (q != null) {
                        q = q.or(q2);
                    } else {
                        q = q2;
                    }
                } else {
                    // With no valid group, the org still contributes a filter, matching only
                    // records whose group is 0.
                    QFilter q3 = new QFilter("operatorgroup", "=", 0);
                    if (q != null) {
                        q = q.or(q3);
                    } else {
                        q = q3;
                    }
                }
            } else {
                // 否则只根据组织过滤
                if (opGrpList != null && opGrpList.size() > 0) {
                    // Adding 0 keeps records without a group visible; this changes the list
                    // returned by the helper.
                    opGrpList.add(0L);
                    QFilter q4 = new QFilter("operatorgroup", "in", opGrpList);
                    if (q != null) {
                        q = q.or(q4);
                    } else {
                        q = q4;
                    }
                } else {
                    QFilter q5 = new QFilter("operatorgroup", "=", 0);
                    if (q != null) {
                        q = q.or(q5);
                    } else {
                        q = q5;
                    }
                }
            }
        }
        // For example, org A isolated with valid groups [1,2] and org B not isolated with groups
        // [5] give operatorgroup in [1,2] OR operatorgroup in [5,0].
        qFilters.add(q);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

}
