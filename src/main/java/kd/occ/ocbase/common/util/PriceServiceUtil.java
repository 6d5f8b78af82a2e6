/*
 * Finds prices for one item from a PriceFetchParam: the item's own price from ocdbd_iteminfo and,
 * separately, the best matching policy price and discount. The item price is kept in the result
 * even when no policy matches.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;

/**
 * 商品取价：价格政策（ocdbd_pricepolicy）的政策价与折扣，以及商品（ocdbd_iteminfo）自身的价格
 */
public final class PriceServiceUtil {
    private PriceServiceUtil() {
    }

    public static PriceFetchResult getItemPrice(PriceFetchParam param) {
        // Without an item nothing can be matched, so every amount becomes zero and discountType
        // null.
        if (param.getItemId() == 0L) {
            return new PriceFetchResult(null, null, null, null);
        }
        DynamicObject item = QueryServiceHelper.queryOne("ocdbd_iteminfo", "price",
                new QFilter("id", "=", param.getItemId()).toArray());
        // A missing item row leaves itemPrice null, which PriceFetchResult turns into zero.
        BigDecimal itemPrice = item == null ? null : item.getBigDecimal("price");

        // 商品、单位、销售属性（0 为不区分）必须一致；组织、渠道、币种、政策、日期仅在指定时参与匹配，
        // 未限定组织、渠道或币种的政策适用于任意组织、渠道或币种
        List<QFilter> filters = new ArrayList<>();
        // These three filters are always added, so a 0 unit or sale attribute matches only
        // policies holding 0 too.
        filters.add(new QFilter("item", "=", param.getItemId()));
        filters.add(new QFilter("unit", "=", param.getUnitId()));
        filters.add(new QFilter("saleattr", "=", param.getItemSaleAttr()));
        // Example: saleorgId 5 matches policies with saleorg 5 or 0, while saleorgId 0 adds no
        // filter at all.
        addIfSetOrEmpty(filters, "saleorg", param.getSaleorgId());
        addIfSetOrEmpty(filters, "channel", param.getCustomerId());
        addIfSetOrEmpty(filters, "currency", param.getCurrencyId());
        // A given policy id must match exactly, with no fallback to 0.
        addIfSet(filters, "id", param.getPolicyPriceId());
        // Both bounds are inclusive, so a policy ending on the order date still matches.
        if (param.getOrderDate() != null) {
            filters.add(new QFilter("begindate", "<=", param.getOrderDate()));
            filters.add(new QFilter("enddate", ">=", param.getOrderDate()));
        }
        // 多条政策同时满足时取生效日期最晚的一条
        DynamicObjectCollection policies = QueryServiceHelper.query("ocdbd_pricepolicy", "price,discounttype,discount,begindate",
                filters.toArray(new QFilter[0]), "begindate desc");
        if (policies.isEmpty()) {
            return new PriceFetchResult(null, itemPrice, null, null);
        }
        DynamicObject policy = policies.get(0);
        return new PriceFetchResult(policy.getBigDecimal("price"), itemPrice, policy.getString("discounttype"),
                policy.getBigDecimal("discount"));
    }

    private static void addIfSet(List<QFilter> filters, String prop, long id) {
        if (id != 0L) {
            filters.add(new QFilter(prop, "=", id));
        }
    }

    private static void addIfSetOrEmpty(List<QFilter> filters, String prop, long id) {
        if (id != 0L) {
            filters.add(new QFilter(prop, "in", new Long[]{id, 0L}));
        }
    }
}
