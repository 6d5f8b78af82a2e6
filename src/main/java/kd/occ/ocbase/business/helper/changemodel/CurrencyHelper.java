/*
 * Reads an organization's base currency and exchange rate table from bd_orgcurrency into a map
 * keyed baseCurrencyID and exchangeRateTableID. Only non-zero ids are stored, so a missing key
 * means that value is not set, and a null organization gives an empty map without a query.
 */
package kd.occ.ocbase.business.helper.changemodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CurrencyHelper {
    private CurrencyHelper() {
    }

    /**
     * 组织的本位币与汇率表（bd_orgcurrency），组织未设置时返回空 Map
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        Map<String, Long> result = new HashMap<>(4);
        if (orgId == null) {
            return result;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bd_orgcurrency", "basecurrency,exratetable",
                new QFilter("org", "=", orgId).toArray());
        if (row != null) {
            putIfSet(result, "baseCurrencyID", row.getLong("basecurrency"));
            putIfSet(result, "exchangeRateTableID", row.getLong("exratetable"));
        }
        return result;
    }

    /**
     * Zero is treated as unset, so the key is left out rather than mapped to 0.
     */
    private static void putIfSet(Map<String, Long> map, String key, long id) {
        if (id != 0L) {
            map.put(key, id);
        }
    }
}
