// Plain stand-in of the host platform: a decimal field with its digits and allowed range.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    private final int precision;

    private final int scale;

    /** The allowed range as "[min,max]" (either end may be left empty), null for any value. */
    private final String dataScope;

    public DecimalProp(String name, String displayName, int precision, int scale, String dataScope) {
        super(name, displayName);
        this.precision = precision;
        this.scale = scale;
        this.dataScope = dataScope;
    }

    /** Total number of digits, 0 when not set. */
    public int getPrecision() {
        return precision;
    }

    /** Digits after the point. */
    public int getScale() {
        return scale;
    }

    public String getDataScope() {
        return dataScope;
    }

    /** Whether the value lies in the data scope; values that are not numbers and fields without a scope pass. */
    public boolean checkScope(Object value) {
        if (dataScope == null || dataScope.trim().length() < 3 || value == null) {
            return true;
        }
        BigDecimal number;
        try {
            number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return true;
        }
        String scope = dataScope.trim();
        String[] ends = scope.substring(1, scope.length() - 1).split(",", -1);
        if (ends.length > 0 && !ends[0].trim().isEmpty()) {
            int cmp = number.compareTo(new BigDecimal(ends[0].trim()));
            if (cmp < 0 || (cmp == 0 && scope.startsWith("("))) {
                return false;
            }
        }
        if (ends.length > 1 && !ends[1].trim().isEmpty()) {
            int cmp = number.compareTo(new BigDecimal(ends[1].trim()));
            if (cmp > 0 || (cmp == 0 && scope.endsWith(")"))) {
                return false;
            }
        }
        return true;
    }
}
