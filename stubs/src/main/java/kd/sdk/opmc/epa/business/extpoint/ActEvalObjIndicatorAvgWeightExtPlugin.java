// Small working replacement of a sibling module: the extension point that spreads indicator weights evenly (one evaluation object, an indicator group's areas, or every object of a group).
package kd.sdk.opmc.epa.business.extpoint;

import kd.sdk.opmc.epa.business.extpoint.args.AvgWeightCommonEventArgs;

public interface ActEvalObjIndicatorAvgWeightExtPlugin {

    void onAvgWeightForEvalObj(AvgWeightCommonEventArgs args);

    void onAvgWeghtForGroup(AvgWeightCommonEventArgs args);

    void onAvgWeightForEvalObjByGroup(AvgWeightCommonEventArgs args);
}
