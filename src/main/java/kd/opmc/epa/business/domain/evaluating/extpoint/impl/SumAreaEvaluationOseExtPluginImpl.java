/*
 * Implements the summary-area ose update extension point with an empty onUpdateOse, so the event
 * changes nothing.
 */
package kd.opmc.epa.business.domain.evaluating.extpoint.impl;

import kd.sdk.opmc.epa.business.extpoint.SumAreaEvaluationOseExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.UpdateOseEventArgs;

/**
 * 汇总区意见更新扩展实现
 */
public class SumAreaEvaluationOseExtPluginImpl implements SumAreaEvaluationOseExtPlugin {

    @Override
    public void onUpdateOse(UpdateOseEventArgs updateOseEventArgs) {

    }
}
