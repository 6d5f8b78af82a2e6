/*
 * Carries the inputs of one price lookup, filled through setters and read by
 * PriceServiceUtil.getItemPrice, where 0 or null means a criterion is not given. Item, unit and
 * sale attribute are always matched; organization, customer, currency, policy and order date
 * narrow the match only when set.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 取价参数；0 表示未指定
 */
public class PriceFetchParam {
    private long ownerId;
    private long saleorgId;
    /**
     * Compared against the policy's channel field, not a customer field, when price policies are
     * filtered.
     */
    private long customerId;
    private long policyPriceId;
    private long currencyId;
    /**
     * When non-null, only policies whose begindate to enddate range contains this date can match.
     */
    private Date orderDate;
    private BigDecimal qty;
    /**
     * An itemId of 0 makes getItemPrice return an all-zero result without querying.
     */
    private long itemId;
    private long unitId;
    /**
     * Matched exactly even when 0, so 0 selects only policies whose saleattr is also 0.
     */
    private long itemSaleAttr;
    private long itemAssistattrId;
    private long materialAssistattrId;
    private long storeTypeId;
    private long businessType;

    public long getSaleorgId() {
        return saleorgId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public long getPolicyPriceId() {
        return policyPriceId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public long getItemId() {
        return itemId;
    }

    public long getUnitId() {
        return unitId;
    }

    public long getItemSaleAttr() {
        return itemSaleAttr;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public void setSaleorgId(long saleorgId) {
        this.saleorgId = saleorgId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public void setPolicyPriceId(long policyPriceId) {
        this.policyPriceId = policyPriceId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public void setItemSaleAttr(long itemSaleAttr) {
        this.itemSaleAttr = itemSaleAttr;
    }

    public void setItemAssistattrId(long itemAssistattrId) {
        this.itemAssistattrId = itemAssistattrId;
    }

    public void setMaterialAssistattrId(long materialAssistattrId) {
        this.materialAssistattrId = materialAssistattrId;
    }

    public void setStoreTypeId(long storeTypeId) {
        this.storeTypeId = storeTypeId;
    }

    public void setBusinessType(long businessType) {
        this.businessType = businessType;
    }
}
