/*
 * Implements the evaluation-page render extension point with an empty afterCreateEntryAp hook,
 * adding nothing after an entry is created.
 */
package kd.opmc.epa.business.domain.outservice.impl;

import kd.sdk.opmc.epa.business.extpoint.EvalPageRenderExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.AfterCreateEvalEntryApEventArgs;

/*
 * @desc:EvalPageRenderExtPluginImpl
 */
public class EvalPageRenderExtPluginImpl implements EvalPageRenderExtPlugin {

    @Override
    public void afterCreateEntryAp(AfterCreateEvalEntryApEventArgs args) {

    }

}
