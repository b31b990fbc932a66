/*
 * Implements the activity page tab extension point. The tab lookup and tab list hooks each build a
 * fresh process-management list through onBuildProcessManageApList, which here yields an empty
 * list. They pass that list, with the requested tab or lab id, to ActAddPageTabAppService and
 * write its answer back into the event args. The count hook forwards the activity id and entry
 * entity to the same service and stores the returned join-in count map. The refresh and right-list
 * hooks do nothing.
 */
package kd.opmc.epa.business.domain.outservice.impl;

import com.google.common.collect.Lists;

import java.util.List;

import kd.opmc.epa.business.application.service.activity.ActAddPageTabAppService;
import kd.sdk.opmc.epa.business.extpoint.ActAddPageTabExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.AssemblePageTabCountEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.BuildProcessManageApListEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.CommonRefreshPageTabEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.GetTabsByLabIdEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.ProcessManageApBo;
import kd.sdk.opmc.epa.business.extpoint.args.RefreshAddTabEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.ReqProcessManageABoByTabEventArgs;

/**
 * @desc ActAddPageTabExtImpl
 */
public class ActAddPageTabExtImpl implements ActAddPageTabExtPlugin {

    @Override
    public void onBuildProcessManageApList(BuildProcessManageApListEventArgs args){
        // The size is only a capacity hint; the list stays empty, so the app-service lookups
        // receive no entries from this class.
        List<ProcessManageApBo> processManageApList = Lists.newArrayListWithExpectedSize(10);
        args.setProcessManageApList(processManageApList);
    }

    @Override
    public void onReqProcessManageABoByTab(ReqProcessManageABoByTabEventArgs reqProcessManageABoByTabEventArgs){
        // A new args object on each call means every lookup sees a freshly built list, never one
        // kept from an earlier event.
        BuildProcessManageApListEventArgs args = new BuildProcessManageApListEventArgs();
        // Routed through the overridable method, so a subclass that adds entries changes both the
        // tab lookup and the tab list alike.
        onBuildProcessManageApList(args);

        String tab = reqProcessManageABoByTabEventArgs.getTab();
        reqProcessManageABoByTabEventArgs.setProcessManageApBo(new ActAddPageTabAppService().reqProcessManageABoByTab(tab, args.getProcessManageApList()));
    }


    @Override
    public void onGetTabsByLabId(GetTabsByLabIdEventArgs getTabsByLabIdEventArgs){
        BuildProcessManageApListEventArgs args = new BuildProcessManageApListEventArgs();
        onBuildProcessManageApList(args);

        String labId = getTabsByLabIdEventArgs.getLabId();
        getTabsByLabIdEventArgs.setTabNames(new ActAddPageTabAppService().getTabsByLabId(labId, args.getProcessManageApList()));
    }

    @Override
    public void onAssemblePageTabCount(AssemblePageTabCountEventArgs args){
        // The map returned by the app service replaces whatever join-in count map the args held.
        args.setJoinInCountMap(new ActAddPageTabAppService().assemblePageTabCount(args.getActivityId(), args.getEntryEntity()));
    }


    /**
     * Left empty, so this implementation refreshes no tab; the same holds for the hooks below.
     */
    @Override
    public void onRefreshAddTab(RefreshAddTabEventArgs args) {
    }

    @Override
    public void onRefreshTargetFormulateTab(CommonRefreshPageTabEventArgs args) {
    }

    @Override
    public void onRefreshTobeEvaluatedTab(CommonRefreshPageTabEventArgs args) {
    }

    @Override
    public void onRefreshPerformSummaryTab(CommonRefreshPageTabEventArgs args) {
    }

    @Override
    public void onRefreshPerfCalibrationTab(CommonRefreshPageTabEventArgs args) {
    }

    @Override
    public void onRefreshConfirmTab(CommonRefreshPageTabEventArgs args) {
    }

    @Override
    public void onShowOrRefreshRightList(CommonRefreshPageTabEventArgs args) {
    }
}
