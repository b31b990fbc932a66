// Small working replacement of a sibling module: the event of the score range extension point; an
// extension plugin reports the range by setting it.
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

    public void setMaxScore(BigDecimal maxScore) {
        this.maxScore = maxScore;
    }

    public BigDecimal getMinScore() {
        return minScore;
    }

    public void setMinScore(BigDecimal minScore) {
        this.minScore = minScore;
    }
}
