// Small working replacement of a sibling module: the event of the score range extension point; no
// extension plugin is registered here, so its range stays unset.
package kd.sdk.opmc.epa.business.extpoint.args;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class ChangeEvalScoreRangeEventArgs {

    private DynamicObject assessForm;
    private IFormView view;
    private BigDecimal maxScore;
    private BigDecimal minScore;

    public void setAssessForm(DynamicObject assessForm) {
        this.assessForm = assessForm;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public BigDecimal getMaxScore() {
        return maxScore;
    }

    public BigDecimal getMinScore() {
        return minScore;
    }
}
