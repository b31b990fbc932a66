// Small working replacement of a sibling module: the extension point this module's default hook implements.
package kd.sdk.opmc.epa.business.extpoint;

import kd.sdk.opmc.epa.business.extpoint.args.ChangeEvalScoreRangeEventArgs;

public interface EvalScoreRangeExtPlugin {

    void onChangeEvalScoreRange(ChangeEvalScoreRangeEventArgs args);
}
