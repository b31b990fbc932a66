// Plain stand-in of the host platform: a decimal field (a plain bean).
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

public class DecimalField extends Field<DecimalField> {

    private int precision;
    private int scale;
    private String dataScope;
    private boolean zeroShow;
    private BigDecimal defValue;

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public BigDecimal getDefValue() {
        return defValue;
    }

    public void setDefValue(BigDecimal defValue) {
        this.defValue = defValue;
    }
}
