/*
 * Implements the score validation extension point with an empty onValidateScore, so the event adds
 * no checks.
 */
package kd.opmc.epa.business.domain.evaluating.extpoint.impl;

import kd.sdk.opmc.epa.business.extpoint.ValidateScoreExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.ValidateScoreEventArgs;

/**
 * 评估结果校验扩展点
 *
 */
public class ValidateScoreExtPluginImpl implements ValidateScoreExtPlugin {

    @Override
    public void onValidateScore(ValidateScoreEventArgs validateScoreEventArgs) {
    }
}
