/*
 * Resolves the page tabs used in activity process management. Built-in tabs come from
 * ProcessManageApEnum, and extension tabs are supplied as ProcessManageApBo lists. Per-tab
 * participation counts are fetched from ActEvalObjManageDomainService. The class keeps no state,
 * so callers pass the extension list on every call.
 */
package kd.opmc.epa.business.application.service.activity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.sdk.opmc.epa.business.extpoint.args.ProcessManageApBo;

public class ActAddPageTabAppService {
    /**
     * 根据pageTabName，获取ProcessManageApBo，不存在则创建
     */
    public ProcessManageApBo reqProcessManageABoByTab(String tab, List<ProcessManageApBo> processManageApBoList){
        // Extension entries are searched first, and the first one whose tab name matches wins. An
        // extension can therefore take the place of a built-in tab with the same name.
        if(!CollectionUtils.isEmpty(processManageApBoList)){
            for(ProcessManageApBo processManageApBoFor: processManageApBoList){
                if(HRStringUtils.equals(processManageApBoFor.getTabName(), tab)){
                    return processManageApBoFor;
                }
            }
        }
        // 没有找到已存在的tab，则按内置页签新建
        ProcessManageApEnum manageApEnum = ProcessManageApEnum.getProcessManageApByTab(tab);
        // The fallback object is built from the enum's tab, labId and formId and is not added to
        // the caller's list.
        return new ProcessManageApBo(manageApEnum.getTab(), manageApEnum.getLabId(), manageApEnum.getFormId());
    }

    /**
     * 获取指定labId下所有页签，包含新注册的页签
     * @param labId
     * @param processManageApBoList
     * @return
     */
    public List<String> getTabsByLabId(String labId, List<ProcessManageApBo> processManageApBoList){
        // 获取内置页签
        List<String> tabs = ProcessManageApEnum.getTabsByLabId(labId);
        // 获取扩展页签
        if(CollectionUtils.isEmpty(processManageApBoList)){
            // With no extensions, only the built-in tabs for the labId are returned.
            return tabs;
        }
        for(ProcessManageApBo processManageApBoFor: processManageApBoList){
            if(HRStringUtils.equals(processManageApBoFor.getLabId(), labId)){
                // Matching extension tab names are appended after the built-in ones in list order,
                // and duplicates are not removed.
                tabs.add(processManageApBoFor.getTabName());
            }
        }
        return tabs;
    }

    /**
     * 统计活动下各页签的参与数量
     * @param activityId
     * @param entryEntity
     * @return
     */
    public Map<String, Integer> assemblePageTabCount(Long activityId, DynamicObjectCollection entryEntity) {
        // query
        ActEvalObjManageDomainService actEvalObjManageDomainService = new ActEvalObjManageDomainService();
        // The counts are computed from the activity id and the given entry rows, keyed by a string
        // per tab.
        Map<String, Integer> joinInCountMap = actEvalObjManageDomainService.queryJoinInCountByActId(activityId, entryEntity);
        return joinInCountMap;
    }
}
