/*
 * Gathers and reshapes the evaluation objects of an assessment activity and forwards workflow task
 * actions on them. Most methods build a QFilter, run one or two queries through entity services,
 * and regroup the DynamicObject rows into maps keyed by flow, node definition, role or object id.
 * The rest hand task rollback, reminders, pending-task sending and handler assignment straight to
 * workflow domain services. The class keeps no fields and creates fresh service instances on every
 * call, so methods share no state. getEvalFlowsMap builds on queryToBeEvalObjs, and
 * getEvaluatingFlowsMap builds on queryNormalEvaluated.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.utils.TodoMsgUtils;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;
import kd.opmc.pbs.business.external.hrcs.impl.HRCSTipServiceImpl;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;

public class ActEvalObjManageDomainService {
    /**
     * 根据活动id，查询总体评价校准，当前节点，前一个节点完成数量
     *
     * @param activityId 活动id
     * @param preNodeId  前一个节点id
     * @param currNodeId 当前节点id
     * @return k：数量类型，v：数量
     */
    public Map<String, Integer> queryPerfCalibrationLabCount(Long activityId, Long preNodeId, Long currNodeId) {
        //当前节点，前一个节点完成数量
        int notcompletedCount = new ActivityEvaluationObjectEntityService().queryCurrNodeAndPreNodeCompletedCount(activityId, preNodeId, currNodeId);
        //总体评价校准，已校准数量
        List<Long> idList = new ActivityObjRecordEntityService().queryPerfCalibratedObjIdByActivityId(activityId);
        // Stays 0 when no object has a calibration record, so an "in" filter is never built from
        // an empty id list; the count then keeps only ids that still match an evaluation object
        // row.
        int completedCount = 0;
        if (CollectionUtils.isNotEmpty(idList)) {
            QFilter evalObjIdFilter = new QFilter("id", "in", idList);
            completedCount = new ActivityEvaluationObjectEntityService().count(new QFilter[]{evalObjIdFilter});
        }
        // The count from queryCurrNodeAndPreNodeCompletedCount is stored under
        // "notcompletedCount", and the calibrated count under "completedCount"; callers must read
        // these exact keys.
        HashMap<String, Integer> result = new HashMap();
        result.put("notcompletedCount", notcompletedCount);
        result.put("completedCount", completedCount);
        return result;
    }

    /**
     * 考核对象列表
     *
     * @param activityId 考核活动id
     * @return dy[]
     */
    public DynamicObject[] queryListByActId(Long activityId) {
        return new ActivityEvaluationObjectEntityService().queryListByActId(activityId);
    }

    /**
     * 查询考核活动中指定分组和流程的考核对象是否存在
     *
     * @param activityId 考核活动id
     * @return 是否存在
     */
    public boolean queryAssFlowExistsByActivityId(Long activityId, Long groupId, Long flowId) {
        return new ActivityEvaluationObjectEntityService().queryAssFlowExistsByActivityId(activityId, groupId, flowId);
    }

    /**
     * 查询错误码对应的提醒
     */
    public String getTips(String key, DynamicObject dy) {
        // Only the first tip of the "epa_activity" scene for the key is returned, and an empty
        // string when there are none, so callers can test the result for emptiness instead of
        // null.
        IHRCSTipService tipService = new HRCSTipServiceImpl();
        List<String> tips = tipService.getTips("epa_activity", key, dy);
        if (!ObjectUtils.isEmpty(tips)) {
            return tips.get(0);
        }
        return "";
    }

    public DynamicObject[] queryEvaObjByActivityId(Long activityId) {
        return new ActivityEvaluationObjectEntityService().queryEvaObjByActivityId(activityId);
    }

    /**
     *  根据业务主键ID获取数据
     * @param actevalobjId 评价对象ID
     * @return  动态对象
     */
    public DynamicObject queryActivityEvaluationObjectById(Long actevalobjId) {
        return new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById(actevalobjId);
    }

    public List<BatchFlowTaskResultBo> saveAssessObject(DynamicObject activity, DynamicObject[] assessObjectArr) {
        return new ActivityEvaluationObjectDomainService().addEvaluationObjects(assessObjectArr, activity);
    }

    public DynamicObject[] queryByPkValues(Object[] primaryKeyValues) {
        return new ActivityEvaluationObjectEntityService().queryByPkValues(primaryKeyValues);
    }
    public void endProcess(long flowId) {
        new FlowRuProcDomainService().endProcess(flowId);
    }

    public void exitObject(DynamicObject[] dataEntities) {
        // Saving comes first and the pending messages of the same objects are expired afterwards
        // with the "2" argument, so the messages are expired only if the save call returns without
        // throwing.
        new ActivityEvaluationObjectEntityService().save(dataEntities);
        TodoMsgUtils.expiredTodoMsgToPSS(dataEntities,"2");
    }

    public void updateAssessObjGroup(Long activityId, Long groupId, Object[] pkIds) {
        // Objects whose primary keys match no row are simply absent from evalObj, so they are
        // skipped without error.
        DynamicObject[] evalObj = new ActivityEvaluationObjectEntityService().queryByPkValues(pkIds);
        // One user id and one timestamp are taken before the loop, so every object in the batch
        // gets the same modifier and modify time.
        long currUserId = RequestContext.get().getCurrUserId();
        Date modifyTime = new Date();
        for (DynamicObject assessObjectDatum : evalObj) {
            assessObjectDatum.set("assgroup", groupId);
            assessObjectDatum.set("modifytime", modifyTime);
            assessObjectDatum.set("modifier", currUserId);
        }
        // All changed objects are written in one save call after the loop, not one save per
        // object.
        new ActivityEvaluationObjectEntityService().save(evalObj);
    }

    /**
     * 获得将要进行节点评价的评价对象
     *
     * @param activityId 特定考核活动
     * @param nodeIndex  活动节点顺序
     * @return 将要进行节点评价的评价对象
     */
    public DynamicObject[] queryToBeEvalObjs(Long activityId, Object nodeIndex) {
        //待进行的评价节点索引值
        int lastIndex = Integer.parseInt(nodeIndex.toString()) - 1;
        //待进行的评价节点id
        Long nodeId = getNodeIdByActIdAndIndex(activityId, lastIndex);
        //待进行的评价对象节点评价状态
        AssessNodeStatusEnum nodeStatusEnum = AssessNodeStatusEnum.getLastNodeStatus(nodeId);
        //以下逻辑是兼容：活动不存在制定方案节点，但是存在评价节点
        AssessActivityEntityService activityDomainDao = new AssessActivityEntityService();
        // Node type 1 is looked up as the formulation node and type 4 as the evaluation node; the
        // lastIndex, nodeId and status computed above are ignored when only the second exists.
        boolean isExistFomulateNode = activityDomainDao.judgeIsExistSpecifiedActivity(activityId, 1L);
        boolean isExistEvaluateNode = activityDomainDao.judgeIsExistSpecifiedActivity(activityId, 4L);
        if (!isExistFomulateNode && isExistEvaluateNode) {
            // Here the entity service gets index 0, node id 0L and a null status instead of the
            // node resolved from nodeIndex. Otherwise, for nodeIndex "3", lastIndex is 2 and the
            // node at index 2 with its last status is passed on.
            return new ActivityEvaluationObjectEntityService().queryToBeEvalObjs(activityId, 0, 0L, null);
        }
        // nodeStatusEnum comes from getLastNodeStatus with the resolved node id and is
        // dereferenced only on this path.
        return new ActivityEvaluationObjectEntityService().queryToBeEvalObjs(activityId, lastIndex, nodeId, nodeStatusEnum.getStatus());
    }

    /**
     * Loads the activity with its assessment nodes first, then resolves the node id at the given
     * position from that loaded activity.
     */
    public Long getNodeIdByActIdAndIndex(Long activityId, int nodeIndex) {
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        DynamicObject activity = assessActivityEntityService.queryActivityPAssessNode(activityId);
        return assessActivityEntityService.queryNodeIdByActivityNodeIndex(activity, nodeIndex);
    }

    /**
     * 分流待评估对象
     *
     * @param activityId 活动ID
     * @param nodexIndex 活动节点顺序
     * @return k:评价流程id,v:评价对象人数
     */
    public Map<Object, Long> getEvalFlowsMap(Long activityId, Object nodexIndex) {
        // The nodexIndex argument is passed unchanged to queryToBeEvalObjs, which subtracts one
        // before resolving the node.
        DynamicObject[] objs = queryToBeEvalObjs(activityId, nodexIndex);
        if (null != objs && objs.length > 0) {
            // Counts objects per evaluation flow primary key; for objects on flows A, A and B the
            // result is {A=2, B=1}.
            return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("evalflow").getPkValue(), Collectors.counting()));
        }
        // A null or empty query result gives an empty mutable map instead of null.
        return new HashMap<>(16);
    }

    public DynamicObject[] queryFlowByPkValue(Set<Object> pkValues) {
        return new WorkFlowEntityService().getWorkflowById(pkValues);
    }

    public DynamicObject queryFlowProcPkValue(Long pkValue) {
        return new FlowDefProcEntityService().getFlowDefProcByPkValue(pkValue);
    }

    /**
     * 分流处于评估节点的对象
     *
     * @param activityId 活动ID
     * @return k: 评估流程ID，v：处于评估节点对象数量
     */
    public Map<Object, Long> getEvaluatingFlowsMap(Long activityId) {
        // The objects come already limited to those with an evaluated record that are neither
        // finished nor exited.
        DynamicObject[] objs = queryNormalEvaluated(activityId);
        // Keys are evaluation flow primary keys and values are object counts, the same shape as
        // getEvalFlowsMap.
        return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("evalflow").getPkValue(), Collectors.counting()));
    }

    public DynamicObject[] queryNormalEvaluated(Long activityId) {
        // Ids come from the object record service first; the filter below then drops objects whose
        // finish type or assessment status shows they left evaluation.
        List<Long> objIds = new ActivityObjRecordEntityService().queryEvaluatedObj(activityId);
        // Objects finished by normal evaluation, by manual input or by the no-participation type
        // are all treated as no longer evaluating.
        List<String> finishEval = Arrays.stream(new String[]{EvalfinishtypeEnum.FINISH_EVAL.getType(), EvalfinishtypeEnum.HANDWORK_INPUT.getType(), EvalfinishtypeEnum.NOPART_EVAL.getType()}).collect(Collectors.toList());
        // Exited objects are removed even when their finish type is still open.
        QFilter qFilter = new QFilter("id", "in", objIds).and("evalfinishtype", "not in", finishEval).and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
        return new ActivityEvaluationObjectEntityService().query("id, evalflow, evalflowins", new QFilter[]{qFilter});
    }

    /**
     * 分流待评估对象
     *
     * @param flowId     评估流程id
     * @param activityId 活动ID
     * @return k: 评估节点定义ID，v：待评估对象集合
     */
    public Map<Long, List<DynamicObject>> queryEvaObjByFlow(Long flowId, Long activityId) {
        // Both the to-be-evaluated and evaluating node statuses are accepted, while the assessment
        // node is fixed to the one declared by TO_BE_EVALUATED.
        List<String> nodeStatus = Arrays.stream(new String[]{AssessNodeStatusEnum.TO_BE_EVALUATED.getStatus(), AssessNodeStatusEnum.EVALUATING.getStatus()}).collect(Collectors.toList());
        QFilter qFilter = new QFilter("activity", "=", activityId)
                .and("nodestatus", "in", nodeStatus).and("assessnode", "=", AssessNodeStatusEnum.TO_BE_EVALUATED.getNodeId())
                .and("evalflow", "=", flowId);
        // Only the id and the current runtime node of each object's flow instance are loaded,
        // which is all the grouping below needs.
        DynamicObject[] objDys = new ActivityEvaluationObjectEntityService().query("id, evalflowins.currentnode", new QFilter[]{qFilter});
        List<Long> nodeIds = Arrays.stream(objDys).map(dy -> dy.getLong("evalflowins.currentnode.id")).collect(Collectors.toList());
        // Loads the runtime nodes of those objects to learn which flow node definition each
        // runtime node belongs to.
        DynamicObject[] nodeDys = new FlowRuNodeEntityService().query("flownodedef", new QFilter[]{new QFilter("id", "in", nodeIds)});
        // Objects are grouped by runtime node id first and then merged into groups by node
        // definition in the loop.
        Map<Long, List<DynamicObject>> objGroupByNodeMap = Arrays.stream(objDys).collect(Collectors.groupingBy(obj -> obj.getLong("evalflowins.currentnode.id")));
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(16);
        // Several runtime nodes can share one definition. With runtime nodes 11 holding [a] and 12
        // holding [b, c], both under definition 5, the result is {5=[a, b, c]}.
        for (DynamicObject nodeDy : nodeDys) {
            Long nodeDefId = (Long) nodeDy.getDynamicObject("flownodedef").getPkValue();
            Long nodeId = (Long) nodeDy.getPkValue();
            List<DynamicObject> objListByNode = objGroupByNodeMap.get(nodeId);
            if (ObjectUtils.isEmpty(resultMap.get(nodeDefId))) {
                // The first runtime node for a definition stores its list from objGroupByNodeMap
                // itself, not a copy.
                resultMap.put(nodeDefId, objListByNode);
            } else {
                List<DynamicObject> objListByNodeDef = resultMap.get(nodeDefId);
                // Later runtime nodes of the same definition are appended to that stored list, so
                // the list inside objGroupByNodeMap grows too.
                objListByNodeDef.addAll(objListByNode);
                resultMap.put(nodeDefId, objListByNodeDef);
            }
        }
        return resultMap;
    }

    /**
     * 查询主键ID集合对应的绩效档案行政组织id集合
     *
     * @param actevalobjIdList 评价对象主键集合
     * @return k：评价对象id，v：行政组织id集合
     */
    public Map<Long, List<Long>> getPerffilevOrgIdById(List<Long> actevalobjIdList) {
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryPerffilevOrgIdById(actevalobjIdList);
        // Each object id maps to a one-element list holding the administrative organization id of
        // its performance file; if an id appears twice, the later row wins.
        return Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> {
            List<Long> adminorgIdList = new ArrayList<>(1);
            adminorgIdList.add(y.getLong("perffilev.adminorg.id"));
            return adminorgIdList;
        }, (key1, key2) -> key2));
    }

    /**
     * 根据活动评价对象Id集合获取员工id集合
     *
     * @param actevalobjIdList 评价对象主键集合
     * @return 返回map
     */
    public Map<Long, List<Long>> queryActivityRespersonIdByIds(List<Long> actevalobjIdList) {
        // Only id and the multi-valued resperson field are loaded, so each row carries a
        // collection of base data links.
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,resperson", actevalobjIdList);
        Map<Long, List<Long>> map = new HashMap<>(16);
        for (int i = 0; i < objs.length; i++) {
            // Each entry of the resperson collection contributes its fbasedataid_id, so an object
            // with two responsible persons yields a two-element list.
            List<Long> fbasedataidIdList = objs[i].getDynamicObjectCollection("resperson").stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
            Long actevalobjId = objs[i].getLong("id");
            List<Long> longList = map.get(actevalobjId);
            // A missing or empty list for the id is replaced by the new list; otherwise the new
            // ids are appended, so repeated rows for one object accumulate instead of overwrite.
            if (longList == null || longList.size() == 0) {
                map.put(actevalobjId, fbasedataidIdList);
            } else {
                longList.addAll(fbasedataidIdList);
                map.put(actevalobjId, longList);
            }
        }
        return map;
    }

    /**
     * 获取考核方案创建人id
     * @param actevalobjIdList 评价对象主键集合
     * @return k：评价对象id，v：方案创建人id
     */
    public Map<Long, List<Long>> queryActivityCreateSchemeIdByIds(List<Long> actevalobjIdList) {
        // 获取活动id集合
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,activity.id", actevalobjIdList);
        // The activity id list may hold duplicates when several objects belong to one activity,
        // which the "in" filter tolerates.
        List<Long> activityIdList = Arrays.stream(objs).map(x -> x.getLong("activity.id")).collect(Collectors.toList());
        // Maps each evaluation object id to its activity id, keeping the later row when an object
        // id repeats.
        Map<Long, Long> temMap = Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("activity.id"), (key1, key2) -> key2));

        Map<Long, List<Long>> map = new HashMap<>(16);
        QFilter idFilter = new QFilter("id", "in", activityIdList);
        // Only id and the scheme creator id are loaded for each activity; the creator is read
        // through the scheme, not the activity.
        DynamicObject[] activity = new AssessActivityEntityService().query("id,scheme.creator.id", new QFilter[]{idFilter});
        // Pairs every requested object id with every loaded activity, so the work grows with the
        // product of both sizes; for objects 1 and 2 under activity 10, both map to 10's scheme
        // creator.
        for (int i = 0; i < actevalobjIdList.size(); i++) {
            for (int j = 0; j < activity.length; j++) {
                Long actevalobjId = actevalobjIdList.get(i);
                if (temMap.get(actevalobjId).equals(activity[j].getLong("id"))) {
                    // Values are immutable single-element lists, unlike the mutable lists built by
                    // the other lookup methods.
                    map.put(actevalobjId, Collections.singletonList(activity[j].getLong("scheme.creator.id")));
                }
            }
        }

        return map;
    }



    /**
     * 根据评价对象主键集合获取活动创建人id
     *
     * @param actevalobjIdList 评价对象主键集合
     * @return k：评价对象id，v：活动创建人id
     */
    public Map<Long, List<Long>> queryActivityCreateIdByIds(List<Long> actevalobjIdList) {
        // Reads the creator of the activity itself, as opposed to the scheme creator used by
        // queryActivityCreateSchemeIdByIds.
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,activity.creator.id", actevalobjIdList);
        return Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> {
            List<Long> creatorIdList = new ArrayList<>(1);
            creatorIdList.add(y.getLong("activity.creator.id"));
            return creatorIdList;
        }, (key1, key2) -> key2));
    }

    /**
     * 分流处于制定节点的对象
     *
     * @param activityId 活动ID
     * @return k：制定流程ID，v：处于制定节点对象数量
     */
    public Map<Object, Long> queryFormulatingFlowsMap(Long activityId) {
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryFormulatingObjs(activityId);
        // Counts objects currently in formulation per formulation flow primary key.
        return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(), Collectors.counting()));
    }

    public Map<Object, Long> queryTobeFormulateFlowsMap(Long activityId) {
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryTobeFormulateObjs(activityId);
        // Objects without a formulation flow are filtered out before grouping, so they are not
        // counted under any key.
        return Arrays.stream(objs).filter(obj -> !ObjectUtils.isEmpty(obj.getDynamicObject("formulateflow"))).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(), Collectors.counting()));
    }

    public boolean isExistsFormulateMonitorEvaObjByActivityId(Long activityId) {
        return new ActivityEvaluationObjectEntityService().isExistsFormulateMonitorEvaObjByActivityId(activityId);
    }

    /**
     *  退回评价的批量校验操作
     * @param taskIdList  待退回评价的任务ID集合
     * @return  消息
     */
    public List<String> validateTaskOfReturnEval(List<Object> taskIdList) {
        QFilter idFilter = new QFilter("id", "in", taskIdList);
        // isskipexpired is loaded only here because the status check below needs it for expired
        // tasks.
        DynamicObject[] taskDys = new FlowRuTaskEntityService().query("flowruproc.actevalobj, flowrurole.flowdefrole, taskstatus, isskipexpired", new QFilter[]{idFilter});
        // Groups by evaluation object and by role definition, where only the number of groups
        // matters: more than one in either means a mixed selection.
        Map<Long, List<DynamicObject>> groupByObjMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowruproc.actevalobj")));
        Map<Long, List<DynamicObject>> groupByRoleMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.flowdefrole.id")));
        List<String> validateResult = new ArrayList<>(10);
        // With tasks from two objects, or from one object under two roles, this message is added;
        // the status check still runs, so both messages can be returned.
        if (groupByObjMap.size() > 1 || groupByRoleMap.size() > 1) {
            validateResult.add(ResManager.loadKDString("仅支持对单个评估对象中“角色”一致的评估任务批量操作。", "ActEvalObjManageDomainService_0", "opmc-epa-business"));
        }
        // A task passes only when it is processed, or when it is expired and marked to skip
        // expiry; any other task fails the whole batch.
        boolean failStatus = Arrays.stream(taskDys).anyMatch(task -> !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode()) && !(HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode()) && task.getBoolean("isskipexpired")));
        if (failStatus) {
            validateResult.add(ResManager.loadKDString("状态为“已评估”的评估任务才能重新评估，请重新选择。", "ActEvalObjManageDomainService_1", "opmc-epa-business"));
        }
        // An empty list means the selection may be returned for evaluation.
        return validateResult;
    }

    /**
     *  重新制定校验
     * @param taskIdList  待退回制定的任务ID集合
     * @return  消息
     */
    public List<String> validateTaskOfReturnFormulate(List<Object> taskIdList) {
        QFilter idFilter = new QFilter("id", "in", taskIdList);
        // Task status is loaded but not checked here; this check only looks at the object and role
        // grouping.
        DynamicObject[] taskDys = new FlowRuTaskEntityService().query("flowruproc.actevalobj, flowrurole.flowdefrole, taskstatus", new QFilter[]{idFilter});
        Map<Long, List<DynamicObject>> groupByObjMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowruproc.actevalobj")));
        Map<Long, List<DynamicObject>> groupByRoleMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.flowdefrole.id")));
        List<String> validateResult = new ArrayList<>(10);
        if (groupByObjMap.size() > 1 || groupByRoleMap.size() > 1) {
            // The message text is passed through the custom terminology service before being
            // returned, unlike the evaluation check.
            validateResult.add(new CustomTerminologyDomainService().getCusTerminology(ResManager.loadKDString("仅支持对单个制定对象中“角色”一致的制定任务操作重新制定。", "ActEvalObjManageDomainService_2", "opmc-epa-business")));
        }
        return validateResult;
    }

    /**
     *  退回操作
     * @param taskIds  选择任务id
     * @param reason  退回理由
     * @return  消息
     */
    public FlowRollbackResultBo rollbackTask(List<Long> taskIds, String reason) {
        return new FlowRuSecondDomainService().rollbackTask(taskIds, reason);
    }

    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        return new FlowRuSecondDomainService().batchRollbackTasks(taskIds, reason);
    }

    /**
     *  催办操作
     * @param taskIds  任务id
     * @return  消息
     */
    public Map<Long, ReminderVO> pushTask(List<Long> taskIds) {
        return new FlowHandlerDomainService().reminderProcess(taskIds);
    }

    /**
     *  待办催办
     * @param ObjIds  评估对象id
     * @return  消息
     */
    public Map<Long,Boolean> pushObjTask(List<Long> ObjIds) {
        return new FlowHandlerDomainService().reminderProcessByActevalObj(ObjIds);
    }

    /**
     *  发送待办
     * @param taskIds  待发送待办的评估任务id
     * @return  消息
     */
    public Map<Long,Boolean> sendTask(List<Long> taskIds) {
        return new FlowHandlerDomainService().startProcessAfterWaiting(taskIds);
    }

    /**
     * 根据主键集合获取评价对象
     *
     * @param objIds 主键集合
     * @return 评价对象map
     */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {
        QFilter idFilter = new QFilter("id", "in", objIds);
        DynamicObject[] objDys = new ActivityEvaluationObjectEntityService().query("employee, assessnode, nodestatus, nodeindex, formulateflowins, formulateflow", new QFilter[]{idFilter});
        // Rows are keyed by object id, and a repeated id keeps the later row.
        return Arrays.stream(objDys).collect(Collectors.toMap(object -> object.getLong("id"), Function.identity(), (key1, key2) -> key2));
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return new FlowRuTaskEntityService().queryTaskByPks(taskIds);
    }

    /**
     *  获取评估人
     * @param roleIds  评估任务的role id
     * @return  k：role id ； v：评估人名称(工号)
     */
    public Map<Long, String> queryEvaluator(List<Long> roleIds) {
        Map<Long, String> evaluatorMap = new HashMap<>(16);
        // Only roles present in the handler map get an entry; a role id the service does not
        // return is absent from the result, not mapped to "".
        Map<Long, List<DynamicObject>> handerMap = new FlowHandlerDomainService().queryHandlerByRuleIds(roleIds);
        for (Map.Entry<Long, List<DynamicObject>> set : handerMap.entrySet()) {
            List<DynamicObject> handerList = set.getValue();
            if (ObjectUtils.isEmpty(handerList)) {
                // A role with no handlers maps to an empty string, which callers can show as-is.
                evaluatorMap.put(set.getKey(), "");
                continue;
            }
            StringBuilder builder = new StringBuilder();
            // index counts only handlers actually written, so skipped null handlers never cause a
            // leading or doubled comma.
            int index = 0;
            for (DynamicObject hander : handerList) {
                if (hander == null) {
                    continue;
                }
                if (index != 0) {
                    builder.append(",");
                }
                builder.append(hander.getString("name"));
                // Each handler is written as name followed by its number in brackets; handlers
                // A/001 and B/002 give "A(001),B(002)".
                String number = String.format("(%s)", hander.getString("number"));
                builder.append(number);
                index++;
            }
            evaluatorMap.put(set.getKey(), builder.toString());
        }
        return evaluatorMap;
    }

    /**
     * 设置评估人
     *
     * @param roleRuIds 评估任务的role id
     * @param evals     评估人集合
     */
    public List<AssignHandlerVO> setEvaluatorByRoleRuId(List<Long> roleRuIds, List<Long> evals) {
        // The handlers are set before the process starts; the returned objects carry the
        // assignment outcome from the handler service.
        return new FlowHandlerDomainService().assignHandlerBeforeStartProcess(roleRuIds, evals);
    }



}
