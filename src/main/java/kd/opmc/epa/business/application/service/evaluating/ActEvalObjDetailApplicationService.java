/*
 * Application-layer entry point for the evaluation detail of evaluation objects. Every method
 * builds a fresh ActEvalObjDetailDomainService and hands back its result unchanged: task, activity,
 * flow and object lookups, process permission settings, score ranges, the batch checks of a
 * submit, and the edit locks of the area records of tasks.
 */
package kd.opmc.epa.business.application.service.evaluating;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;

/**
 * Thin pass-through from application callers to the evaluation-detail domain service. The class
 * holds no fields, so calls share no state here and need not come in any order. Apart from
 * queryActivityById, which uses a static domain method, each call makes its own domain-service
 * instance, so nothing held on one instance carries over to the next call. Arguments and results,
 * including arrays, lists and maps, pass through as they are, with no checks for null or empty
 * input at this layer.
 */
public class ActEvalObjDetailApplicationService {

    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyFieldNew(Long permSettingId, Long nodeDefId) {
        return new ActEvalObjDetailDomainService().queryProcessPermSettingByKeyFieldNew(permSettingId, nodeDefId);
    }

    public DynamicObject queryTaskInfo(Long taskId) {
        return new ActEvalObjDetailDomainService().queryTaskInfo(taskId);
    }

    public DynamicObject[] queryTaskInfos(List<Long> taskIds) {
        return new ActEvalObjDetailDomainService().queryTaskInfos(taskIds);
    }

    public DynamicObject[] queryActivityInfos(List<Long> activityIds) {
        return new ActEvalObjDetailDomainService().queryActivityInfos(activityIds);
    }

    public DynamicObject[] queryFlowRuProcInfos(List<Long> flowruprocIds) {
        return new ActEvalObjDetailDomainService().queryFlowRuProcInfos(flowruprocIds);
    }

    public DynamicObject[] queryActEvalObjInfos(List<Long> actEvalObjIds) {
        return new ActEvalObjDetailDomainService().queryActEvalObjInfos(actEvalObjIds);
    }

    /**
     * Static call on the domain service: unlike the methods around it, this one creates no
     * domain-service instance.
     */
    public DynamicObject queryActivityById(Long activityId) {
        return ActEvalObjDetailDomainService.queryActivityById(activityId);
    }

    public DynamicObject queryExecuteAssessForm(long pkId) {
        return new ActEvalObjDetailDomainService().queryExecuteAssessForm(pkId);
    }

    public DynamicObject queryFlowDefNodeIdByruNodeId(Long flowRuNodeId) {
        return new ActEvalObjDetailDomainService().queryFlowDefNodeIdByruNodeId(flowRuNodeId);
    }

    /**
     * The boolean comes straight from the domain service, and this layer adds no default of its
     * own.
     */
    public boolean isCrossNodeOfPreRole(Long taskId) {
        return new ActEvalObjDetailDomainService().isCrossNodeOfPreRole(taskId);
    }

    /**
     * The BigDecimal values in the map come back as computed, with no rounding or scaling done
     * here.
     */
    public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) {
        return new ActEvalObjDetailDomainService().getScoreRangeMap(actEvalObjId);
    }

    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
        return new ActEvalObjDetailDomainService().querySumAreaEvalRecordOfPreRoleLastTask(taskId);
    }

    public Map<Long, List<Long>> queryTaskIndicators(List<Long> taskIdList) {
        return new ActEvalObjDetailDomainService().queryTaskIndicators(taskIdList);
    }

    /**
     * Like the score ranges, the weight is returned as the domain service gives it, with no
     * rounding here.
     */
    public BigDecimal queryTaskWeight(Long taskId) {
        return new ActEvalObjDetailDomainService().queryTaskWeight(taskId);
    }

    /**
     * The three maps go to the domain service in the same order, and the returned list of maps is
     * handed back as built.
     */
    public List<Map<String, Object>> batchCheckIndicatorOfCross(Map<Long, Long> taskMap, Map<Long, String> mergeTaskMap,
                                                                Map<Long, List<Long>> taskIndsMap) {
        return new ActEvalObjDetailDomainService().batchCheckIndicatorOfCross(taskMap, mergeTaskMap, taskIndsMap);
    }

    /**
     * Takes the same two maps as the cross-indicator check but no per-task map of ids.
     */
    public List<Map<String, Object>> batchCheckAreaRecord(Map<Long, Long> taskMap, Map<Long, String> mergeTaskMap) {
        return new ActEvalObjDetailDomainService().batchCheckAreaRecord(taskMap, mergeTaskMap);
    }

    /**
     * Each of the four edit-lock updates below delegates on its own, so setting the locks of all
     * four record kinds takes four calls with the same task ids and flag.
     */
    public void updateGenIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        new ActEvalObjDetailDomainService().updateGenIndRecordCanEditByTask(taskIds, isCanEdit);
    }

    public void updateAddSubIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        new ActEvalObjDetailDomainService().updateAddSubIndRecordCanEditByTask(taskIds, isCanEdit);
    }

    public void updateAttachIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        new ActEvalObjDetailDomainService().updateAttachIndRecordCanEditByTask(taskIds, isCanEdit);
    }

    public void updateCustomRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        new ActEvalObjDetailDomainService().updateCustomRecordCanEditByTask(taskIds, isCanEdit);
    }
}
