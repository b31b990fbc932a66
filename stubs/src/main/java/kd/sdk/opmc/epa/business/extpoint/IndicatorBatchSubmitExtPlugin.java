// Small working replacement of a sibling module: the extension point of the indicator batch submit check.
package kd.sdk.opmc.epa.business.extpoint;

import kd.sdk.opmc.epa.business.extpoint.args.IndicatorBatchSubmitEventArgs;

public interface IndicatorBatchSubmitExtPlugin {

    void onBatchSubmitCheck(IndicatorBatchSubmitEventArgs args);
}
