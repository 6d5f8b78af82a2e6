/*
 * Computes contract amounts on a bill model: the exchange rate between currency and settlement
 * currency, one entry row's prices, discount, tax and amounts, and header totals. setAmount fires
 * change events on its amount fields, which changeTotalAmount turns into header total updates;
 * getHeadAmount works on a loaded bill instead, to take rows out of or add them back to the
 * totals. Decimal reads go through nz, so blanks count as zero.
 */
package kd.occ.ocfcmm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocfcmm.common.enums.DiscountTypeEnum;

/**
 * 合同金额计算：汇率、分录金额、表头合计
 */
public final class AmountHelper {
    private AmountHelper() {
    }

    /**
     * 币别、结算币别、汇率表或汇率日期变化后重取汇率（1 结算币别 = 汇率 × 本位币），
     * 两币相同为 1，汇率表中没有对应汇率时清空
     */
    public static void setExChangeRate(IDataModel model, String field, Object value) {
        // valueOf lets the caller pass the changed field's new value directly; every other field
        // is read from the model.
        DynamicObject currency = (DynamicObject) valueOf(model, field, value, "currency");
        DynamicObject settleCurrency = (DynamicObject) valueOf(model, field, value, "settlecurrency");
        if (currency == null || settleCurrency == null) {
            // Either currency missing leaves the current rate untouched.
            return;
        }
        BigDecimal rate = BigDecimal.ONE;
        if (!currency.getPkValue().equals(settleCurrency.getPkValue())) {
            DynamicObject table = (DynamicObject) valueOf(model, field, value, "exratetable");
            Date date = (Date) valueOf(model, field, value, "exratedate");
            // First looks up settlement currency to currency; with no table the rate is null and
            // gets cleared.
            rate = table == null ? null : getExRate(table.getPkValue(), settleCurrency.getPkValue(), currency.getPkValue(), date);
            if (rate == null && table != null) {
                BigDecimal reverse = getExRate(table.getPkValue(), currency.getPkValue(), settleCurrency.getPkValue(), date);
                // Inverse fallback, e.g. a reverse rate of 8 gives 1/8 = 0.1250000000 at 10
                // places; a zero reverse rate counts as missing.
                rate = reverse == null || reverse.signum() == 0 ? null : BigDecimal.ONE.divide(reverse, 10, RoundingMode.HALF_UP);
            }
        }
        model.setValue("exchangerate", rate);
    }

    private static Object valueOf(IDataModel model, String field, Object value, String key) {
        return key.equals(field) ? value : model.getValue(key);
    }

    /**
     * 汇率表中原币到目标币、生效日期不晚于 date 的最新汇率，没有时为 null
     */
    private static BigDecimal getExRate(Object tableId, Object orgCurId, Object curId, Date date) {
        // All three conditions must hold; the date bound is added only when a date is given.
        QFilter filter = new QFilter("exratetable", "=", tableId).and(new QFilter("orgcur", "=", orgCurId))
                .and(new QFilter("cur", "=", curId));
        if (date != null) {
            filter.and(new QFilter("effectdate", "<=", date));
        }
        // Sorting by effectdate descending makes row 0 the latest applicable rate; with no date
        // that is simply the newest.
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate", "excval,effectdate", filter.toArray(), "effectdate desc");
        return rows.isEmpty() ? null : rows.get(0).getBigDecimal("excval");
    }

    /**
     * 按数量、单价/含税单价（依是否含税）、税率(%)、折扣方式与折扣计算分录行金额。
     * 推算出的另一个单价不触发值更新事件，金额字段触发（用于表头合计）
     */
    public static void setAmount(IDataModel model, int row) {
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
        // Precisions fall back to 2 for amounts and 4 for prices when no settlement currency is
        // chosen.
        int amtPrecision = settleCurrency == null ? 2 : settleCurrency.getInt("amtprecision");
        int pricePrecision = settleCurrency == null ? 4 : settleCurrency.getInt("priceprecision");
        boolean isTax = Boolean.TRUE.equals(model.getValue("istax"));
        BigDecimal qty = nz(model.getValue("qty", row));
        // Tax rate is a percentage: 13 gives a factor of 1.13.
        BigDecimal taxFactor = BigDecimal.ONE.add(nz(model.getValue("taxrate", row)).divide(BigDecimalConstants.ONEHUNDRED));
        BigDecimal price;
        BigDecimal priceAndTax;
        if (isTax) {
            priceAndTax = nz(model.getValue("priceandtax", row));
            price = priceAndTax.divide(taxFactor, pricePrecision, RoundingMode.HALF_UP);
        } else {
            price = nz(model.getValue("price", row));
            priceAndTax = price.multiply(taxFactor).setScale(pricePrecision, RoundingMode.HALF_UP);
        }
        // Gross is left unrounded so the discount is taken from the exact product.
        BigDecimal gross = qty.multiply(isTax ? priceAndTax : price);
        BigDecimal discountRate = nz(model.getValue("discountrate", row));
        Object discountType = model.getValue("discounttype", row);
        BigDecimal discount = BigDecimal.ZERO;
        if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            discount = gross.multiply(discountRate).divide(BigDecimalConstants.ONEHUNDRED);
        } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            // Per-unit discount: qty 3 with rate 2 gives 6.
            discount = qty.multiply(discountRate);
        }
        discount = discount.setScale(amtPrecision, RoundingMode.HALF_UP);
        // Worked example without tax: qty 3, price 10, rate 13, DISRATE 10 gives priceandtax
        // 11.3000, gross 30, discount 3.00, amount 27.00, amountandtax 30.51 and tax 3.51.
        BigDecimal net = gross.setScale(amtPrecision, RoundingMode.HALF_UP).subtract(discount);
        BigDecimal amount;
        BigDecimal amountAndTax;
        if (isTax) {
            // With tax the net is tax-inclusive and amount is backed out by dividing by the
            // factor.
            amountAndTax = net;
            amount = amountAndTax.divide(taxFactor, amtPrecision, RoundingMode.HALF_UP);
        } else {
            amount = net;
            amountAndTax = amount.multiply(taxFactor).setScale(amtPrecision, RoundingMode.HALF_UP);
        }
        // endInit in finally keeps the model out of init mode even if setValue throws, so the
        // amount writes below still fire events.
        model.beginInit();
        try {
            model.setValue(isTax ? "price" : "priceandtax", isTax ? price : priceAndTax, row);
        } finally {
            model.endInit();
        }
        model.setValue("discountamount", discount, row);
        model.setValue("amount", amount, row);
        // Tax is the difference of the rounded amounts, so amount plus tax always equals
        // amountandtax.
        model.setValue("taxamount", amountAndTax.subtract(amount), row);
        model.setValue("amountandtax", amountAndTax, row);
    }

    /**
     * 分录金额变化时，表头合计字段加上新旧值之差
     */
    public static void changeTotalAmount(ChangeData changeData, IDataModel model, String headField) {
        // Example: old 20, new 35 and header 100 give 115; nulls count as zero.
        BigDecimal diff = nz(changeData.getNewValue()).subtract(nz(changeData.getOldValue()));
        model.setValue(headField, nz(model.getValue(headField)).add(diff));
    }

    /**
     * 表头合计减去 factor × 指定分录行（billentry）金额后的值：totalamount、totalallamount、totaltaxamount
     */
    public static Map<String, BigDecimal> getHeadAmount(DynamicObject bill, int[] rows, BigDecimal factor) {
        // factor 1 removes the rows from the totals and -1 adds them back; e.g. a total of 100
        // with rows summing 30 gives 70 for factor 1. Rows must be valid indexes into billentry.
        List<DynamicObject> entries = bill.getDynamicObjectCollection("billentry");
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amountAndTax = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        for (int row : rows) {
            DynamicObject entry = entries.get(row);
            amount = amount.add(nz(entry.getBigDecimal("amount")));
            amountAndTax = amountAndTax.add(nz(entry.getBigDecimal("amountandtax")));
            taxAmount = taxAmount.add(nz(entry.getBigDecimal("taxamount")));
        }
        Map<String, BigDecimal> result = new HashMap<>(4);
        result.put("totalamount", nz(bill.getBigDecimal("totalamount")).subtract(factor.multiply(amount)));
        result.put("totalallamount", nz(bill.getBigDecimal("totalallamount")).subtract(factor.multiply(amountAndTax)));
        result.put("totaltaxamount", nz(bill.getBigDecimal("totaltaxamount")).subtract(factor.multiply(taxAmount)));
        return result;
    }

    private static BigDecimal nz(Object value) {
        // Other types are parsed from their text, so Integer 5 becomes 5 and a non-numeric string
        // throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
