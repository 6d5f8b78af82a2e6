/*
 * Immutable outcome of a price lookup. The constructor replaces null amounts with zero so callers
 * can do arithmetic without null checks, while discountType keeps whatever it was given.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

/**
 * 取价结果；金额类结果不为 null，未取到时为 0
 */
public class PriceFetchResult {
    private final BigDecimal policyPrice;
    private final BigDecimal itemPrice;
    private final String discountType;
    private final BigDecimal discount;

    public PriceFetchResult(BigDecimal policyPrice, BigDecimal itemPrice, String discountType, BigDecimal discount) {
        this.policyPrice = policyPrice == null ? BigDecimal.ZERO : policyPrice;
        this.itemPrice = itemPrice == null ? BigDecimal.ZERO : itemPrice;
        // Left as given, so it is null whenever getItemPrice finds no policy or no item id.
        this.discountType = discountType;
        this.discount = discount == null ? BigDecimal.ZERO : discount;
    }

    public BigDecimal getPolicyPrice() {
        return policyPrice;
    }

    public BigDecimal getItemPrice() {
        return itemPrice;
    }

    public String getDiscountType() {
        return discountType;
    }

    public BigDecimal getDiscount() {
        return discount;
    }
}
