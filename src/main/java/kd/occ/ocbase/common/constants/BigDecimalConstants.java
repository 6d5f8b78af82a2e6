/*
 * Shared BigDecimal constants; ONEHUNDRED is the divisor AmountHelper uses to turn percentage
 * rates into fractions.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

public final class BigDecimalConstants {
    public static final BigDecimal ONEHUNDRED = BigDecimal.valueOf(100);

    private BigDecimalConstants() {
    }
}
