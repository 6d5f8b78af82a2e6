/*
 * Loads the bill-type parameter record from cache by bill type id alone.
 */
package kd.occ.ocfcmm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BillTypeParameterHelper {
    private BillTypeParameterHelper() {
    }

    /**
     * 单据类型参数（ocfcmm_billtypeparam：单据类型 -> 合同种类），没有时为 null。
     * 单据类型只属于一张单据，故按单据类型即可定位
     */
    public static DynamicObject getBillTypeParameter(MainEntityType entityType, Long billTypeId) {
        // A null or 0 id returns null without touching the cache, covering an unset bill type.
        if (billTypeId == null || billTypeId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache("ocfcmm_billtypeparam",
                new QFilter("billtype", "=", billTypeId).toArray());
    }
}
