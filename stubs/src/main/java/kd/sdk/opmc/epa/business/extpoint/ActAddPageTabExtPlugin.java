// Small working replacement of a sibling module: the extension point of the activity page's tabs.
package kd.sdk.opmc.epa.business.extpoint;

import kd.sdk.opmc.epa.business.extpoint.args.AssemblePageTabCountEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.BuildProcessManageApListEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.CommonRefreshPageTabEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.GetTabsByLabIdEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.RefreshAddTabEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.ReqProcessManageABoByTabEventArgs;

public interface ActAddPageTabExtPlugin {

    void onBuildProcessManageApList(BuildProcessManageApListEventArgs args);

    void onReqProcessManageABoByTab(ReqProcessManageABoByTabEventArgs args);

    void onGetTabsByLabId(GetTabsByLabIdEventArgs args);

    void onAssemblePageTabCount(AssemblePageTabCountEventArgs args);

    void onRefreshAddTab(RefreshAddTabEventArgs args);

    void onRefreshTargetFormulateTab(CommonRefreshPageTabEventArgs args);

    void onRefreshTobeEvaluatedTab(CommonRefreshPageTabEventArgs args);

    void onRefreshPerformSummaryTab(CommonRefreshPageTabEventArgs args);

    void onRefreshPerfCalibrationTab(CommonRefreshPageTabEventArgs args);

    void onRefreshConfirmTab(CommonRefreshPageTabEventArgs args);

    void onShowOrRefreshRightList(CommonRefreshPageTabEventArgs args);
}
