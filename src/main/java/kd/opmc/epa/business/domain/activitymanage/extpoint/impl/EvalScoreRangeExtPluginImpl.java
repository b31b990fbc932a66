/*
 * Implements the evaluation score range extension point with an empty handler, which receives the
 * change event and does nothing with it.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import kd.sdk.opmc.epa.business.extpoint.EvalScoreRangeExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.ChangeEvalScoreRangeEventArgs;

public class EvalScoreRangeExtPluginImpl implements EvalScoreRangeExtPlugin {

    @Override
    public void onChangeEvalScoreRange(ChangeEvalScoreRangeEventArgs args) {
    }
}
