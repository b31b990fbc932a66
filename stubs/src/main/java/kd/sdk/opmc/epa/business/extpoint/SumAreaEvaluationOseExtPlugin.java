// Small working replacement of a sibling module: the extension point this module's default hook implements.
package kd.sdk.opmc.epa.business.extpoint;

import kd.sdk.opmc.epa.business.extpoint.args.UpdateOseEventArgs;

public interface SumAreaEvaluationOseExtPlugin {

    void onUpdateOse(UpdateOseEventArgs args);
}
