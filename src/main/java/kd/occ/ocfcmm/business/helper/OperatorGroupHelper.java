/*
 * Finds the ids of enabled business groups of one group type that an organization may use,
 * optionally narrowed to groups listing a user as a valid operator, and intersects two such id
 * lists. Both queries share one filter builder and one query routine, so the org, type and enable
 * conditions always apply together, and the user query only adds conditions on top.
 */
package kd.occ.ocfcmm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocfcmm.common.enums.EnableStatusEnum;

/**
 * 业务组（bd_operatorgroup）查询
 */
public final class OperatorGroupHelper {
    private static final String ENTITY_OPERATORGROUP = "bd_operatorgroup";

    private OperatorGroupHelper() {
    }

    /**
     * 组织可用的、该类型的已启用业务组
     */
    public static ArrayList<Long> getOperatorGroupByOrg(Long orgId, String type) {
        return queryGroupIds(getGroupFilters(orgId, type));
    }

    /**
     * 组织可用的、该类型的已启用业务组中，用户为有效业务员的组
     */
    public static ArrayList<Long> getOperatorGroupByUser(Long orgId, long userId, String type) {
        List<QFilter> filters = getGroupFilters(orgId, type);
        // The user and the invalid flag are added as entry conditions to the same list, so they
        // narrow the org, type and enable result rather than replace it.
        filters.add(new QFilter("entryentity.operator.id", "=", userId));
        filters.add(new QFilter("entryentity.invalid", "=", Boolean.FALSE));
        return queryGroupIds(filters);
    }

    /**
     * 两组业务组的交集
     */
    public static ArrayList<Long> getValidOperatorGroup(ArrayList<Long> orgGroups, ArrayList<Long> userGroups) {
        // Copies the first list so neither argument is changed, and treats a null list as empty,
        // so a null on either side yields an empty result; order follows orgGroups, e.g. [3,1,2]
        // with [2,3] gives [3,2].
        ArrayList<Long> result = orgGroups == null ? new ArrayList<>() : new ArrayList<>(orgGroups);
        result.retainAll(userGroups == null ? new ArrayList<Long>() : userGroups);
        return result;
    }

    private static List<QFilter> getGroupFilters(Long orgId, String type) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(BaseDataServiceHelper.getBaseDataFilter(ENTITY_OPERATORGROUP, orgId));
        filters.add(new QFilter("operatorgrouptype", "=", type));
        filters.add(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        return filters;
    }

    private static ArrayList<Long> queryGroupIds(List<QFilter> filters) {
        ArrayList<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_OPERATORGROUP, "id", filters.toArray(new QFilter[0]))) {
            long id = row.getLong("id");
            // Keeps each id once, in first-seen order, should the query return a group more than
            // once; contains makes this check linear per row.
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
