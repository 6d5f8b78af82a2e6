// Stand-in of the platform: base data visible to an org (the records it created) and a material's units.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        // entity is ignored in this stub, whereas the platform builds this filter from that
        // entity's control strategy for the org.
        return new QFilter("createorg", "=", orgId);
    }

    /** The units of a material's conversions to the source unit, and the source unit itself. */
    public static List<Long> getAssistMUListResult(Long materialId, Long srcMuId, String type) {
        List<Long> units = new ArrayList<>();
        if (srcMuId != null && srcMuId != 0L) {
            units.add(srcMuId);
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_multimeasureunit", "measureunitid",
                new QFilter[]{new QFilter("materialid", "=", materialId), new QFilter("desmuid", "=", srcMuId)})) {
            units.add(row.getLong("measureunitid"));
        }
        return units;
    }
}
