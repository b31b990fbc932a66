/*
 * Null-tolerant BigDecimal helpers: a null operand is skipped, a null running total starts from
 * zero, equality ignores scale, and null prints as an empty string.
 */
package kd.opmc.epa.business.utils;

import java.math.BigDecimal;

public class ActivityNoEvalCalUtils {
    private ActivityNoEvalCalUtils(){

    }

    /**
     * add(null, 5) gives 5, while add(x, null) returns x unchanged, so two nulls stay null.
     */
    public static BigDecimal add(BigDecimal sum, BigDecimal addParam) {
        if (addParam != null) {
            if (sum == null) {
                sum = BigDecimal.ZERO;
            }
            sum = sum.add(addParam);
        }
        return sum;
    }

    public static boolean equals(BigDecimal old, BigDecimal cur) {
        if (old == null && cur == null) {
            return true;
        }
        if (old == null || cur == null) {
            return false;
        }
        // compareTo ignores scale, so 1.0 equals 1.00 here.
        return old.compareTo(cur) == 0;
    }


    /**
     * Mirrors add: subtract(null, 3) gives -3.
     */
    public static BigDecimal subtract(BigDecimal sum, BigDecimal subtractParam) {
        if (subtractParam != null) {
            if (sum == null) {
                sum = BigDecimal.ZERO;
            }
            sum = sum.subtract(subtractParam);
        }
        return sum;
    }


    public static String toString(BigDecimal sum) {
        return sum == null?"":sum.toPlainString();
    }
}
