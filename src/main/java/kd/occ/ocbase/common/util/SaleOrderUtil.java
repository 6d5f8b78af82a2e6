/*
 * Collects the ids of channels whose saleorg equals the given sales organization.
 */
package kd.occ.ocbase.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SaleOrderUtil {
    private SaleOrderUtil() {
    }

    /**
     * 销售组织下的订货渠道（渠道的销售组织为该组织）
     */
    public static Set<Long> getOrderChannelIdBySaleOrg(Object saleOrgId) {
        // LinkedHashSet keeps query order while dropping repeated ids; the set is returned even
        // when no channel matches, never null.
        Set<Long> channelIds = new LinkedHashSet<>();
        // A null organization returns an empty set without querying.
        if (saleOrgId == null) {
            return channelIds;
        }
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_channel", "id",
                new QFilter("saleorg", "=", saleOrgId).toArray())) {
            channelIds.add(row.getLong("id"));
        }
        return channelIds;
    }
}
