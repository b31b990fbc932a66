// Small working replacement of a sibling module: the event of the summary score extension point; an extension plugin may replace the score.
package kd.sdk.opmc.epa.business.extpoint.args;

import java.math.BigDecimal;

import kd.bos.form.IFormView;

public class UpdateOseEventArgs {

    private IFormView formView;
    private BigDecimal ose;

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public BigDecimal getOse() {
        return ose;
    }

    public void setOse(BigDecimal ose) {
        this.ose = ose;
    }
}
