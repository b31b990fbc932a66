/*
 * Provides activity-level operations on evaluation and interview objects. It reminds the open
 * workflow tasks on each object's current node and summarises failures per object. It also looks
 * up role handlers, indicators and role ids, and rolls cross-scoring tasks back. Two methods build
 * reverse indexes from handler name or number to role ids or cross-record ids. The class keeps no
 * state: each method creates the entity or domain services it needs on every call. Both index
 * builders use getEmptyStrSet, so a role or record with no usable handler still appears, filed
 * under the empty-string key.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.CrossScoreDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

public class ActEvalObjManageDomainService {


    public PushResultBo pushByObjIds(List<Long> objIds, Long activityId, String workFlowType) {
        // A workFlowType of "2" reads activity evaluation objects through evalflowins; any other
        // value reads interview objects through interflowins. The selected fields include the
        // employee name and number, which the failure messages below need.
        DynamicObject[] objs = ("2".equals(workFlowType))?

                new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,employee.name,employee.empnumber,evalflowins,evalflowins.currentnode", objIds):
                new InterviewObjEntityService().queryInterviewobjsById("id,employee.name,employee.empnumber,interflowins,interflowins.currentnode", objIds);
        // On a duplicate id the later row wins, so each object id maps to exactly one row.
        Map<Long, DynamicObject> objIdDyMap = Arrays.stream(objs).collect(Collectors.toMap(t -> t.getLong("id"), Function.identity(),(v1, v2) -> v2));
        // These property paths depend on the same workFlowType switch, so they always match the
        // fields loaded above.
        String flowInsProp = "2".equals(workFlowType) ? "evalflowins.id" : "interflowins.id";
        String currentNodeProp = "2".equals(workFlowType) ? "evalflowins.currentnode.id" : "interflowins.currentnode.id";
        // The instance ids and current-node ids are passed as two lists, so only tasks that sit on
        // a current node are loaded.
        List<Long> ruProcIds = Arrays.stream(objs).map(dy -> dy.getLong(flowInsProp)).collect(Collectors.toList());
        List<Long> currentNodeId = Arrays.stream(objs).map(dy -> dy.getLong(currentNodeProp)).collect(Collectors.toList());
        // Links each object to its single flow instance so that tasks, which are grouped by
        // instance, can be traced back to objects.
        Map<Long, Long> objProcMap = Arrays.stream(objs).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong(flowInsProp),(v1, v2) -> v2));

        // Only tasks in these four statuses count as open and are reminded; tasks in any other
        // status are never loaded.
        List<String> taskStatusList = new ArrayList<>(10);
        taskStatusList.add(FlowRuTaskStatusEnum.WAITING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.PENDING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.BE_WAITTING.getCode());
        //获取流程实例下处于以上状态且为当前节点的任务
        DynamicObject[] taskDys = new FlowRuTaskEntityService().loadTasksByProcIdsAndStatus(ruProcIds, taskStatusList, currentNodeId);

        // Groups the loaded tasks by the flow instance in their flowruproc reference.
        Map<Long, List<DynamicObject>> procTaskListMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(obj -> obj.getLong("flowruproc.id")));
        Map<Long, List<DynamicObject>> objTaskListMap = new HashMap<>(16);
        // An object whose instance has no open task gets no entry here, so the later loops skip it
        // and it adds to neither the success count nor the failure count.
        objProcMap.forEach((objId, procId) -> {
            if (procTaskListMap.get(procId) != null) {
                objTaskListMap.put(objId, procTaskListMap.get(procId));
            }
        });

        // Every loaded task is reminded, not only those of objects listed in objIds.
        List<Long> taskIdList = Arrays.stream(taskDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());

        //推送任务
        Map<Long, ReminderVO> taskReminderVOMap = pushTask(taskIdList);

        //成功任务
        List<Long> successTaskList = new ArrayList<>(10);
        //失败任务
        List<Long> failTaskList = new ArrayList<>(10);
        Map<Long, String> taskFailMessageMap = new HashMap<>(16);
        Map<Long, String> objFailMessageMap = new HashMap<>(16);
        // Walks the caller's ids in order. Ids that were not loaded, or that have no open task,
        // are skipped. This means objDy below is never null, because objTaskListMap only holds
        // loaded ids.
        for (Long objId : objIds) {
            List<DynamicObject> taskDyList = objTaskListMap.get(objId);
            if (taskDyList == null) {
                //若考核对象没有当前节点的待处理任务
                continue;
            }
            DynamicObject objDy = objIdDyMap.get(objId);
            //一个考核对象对应一个流程实例
            for (DynamicObject taskDy : taskDyList) {
                // A task with no ReminderVO, or one whose isSuccess is false, is counted as
                // failed.
                ReminderVO reminderVO = taskReminderVOMap.get(taskDy.get("id"));
                if (reminderVO != null && reminderVO.isSuccess()) {
                    //推送成功
                    successTaskList.add(taskDy.getLong("id"));
                } else {
                    failTaskList.add(taskDy.getLong("id"));

                    //失败原因
                    String taskStatus = taskDy.getString("taskstatus");
                    // Turns the stored taskstatus code into its display name from the combo field
                    // of epa_evalflowrutask, so the message shows readable text.
                    String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_evalflowrutask", "taskstatus", taskStatus);
                    String failMessage = "";
                    // Error type 2 picks the message about a disabled handler and a suspended
                    // task. Every other failure, including a missing ReminderVO, picks the message
                    // naming the node and the task status. The placeholders are {0} employee name,
                    // {1} employee number, {2} handler name, {3} node name and {4} status text.
                    if(reminderVO != null && reminderVO.getErrorType() == 2) {
                        failMessage = "2".equals(workFlowType) ?
                                ResManager.loadKDString("{0}（{1}）：评估人“{2}”的系统账号已被禁用，其评估任务状态为“已挂起”，不支持催办。", "ActEvalObjManageDomainService_5", "opmc-epa-business"
                                        , new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), taskDy.getString("handler.name")}) :
                                ResManager.loadKDString("{0}（{1}）：处理人“{2}”已经被禁用，任务状态为“已挂起”，不支持催办。", "ActEvalObjManageDomainService_6", "opmc-epa-business"
                                        , new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), taskDy.getString("handler.name")});
                    } else {
                        failMessage = "2".equals(workFlowType) ?
                                ResManager.loadKDString("{0}（{1}）：“{3}”节点中评估人“{2}”的评估任务状态为“{4}”，不支持催办操作。", "ActEvalObjManageDomainService_7", "opmc-epa-business"
                                        , new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), taskDy.getString("handler.name"),taskDy.getString("flowrunode.name"),taskStatusStr}) :
                                ResManager.loadKDString("{0}（{1}）：处理人“{2}”在“{3}”节点的面谈任务状态为“{4}”，不支持催办。", "ActEvalObjManageDomainService_8", "opmc-epa-business"
                                        , new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), taskDy.getString("handler.name"),taskDy.getString("flowrunode.name"),taskStatusStr});
                    }
                    // Only non-empty messages are stored, so a failed task with no text is counted
                    // but adds nothing to the message.
                    if (!HRStringUtils.isEmpty(failMessage)) {
                        taskFailMessageMap.put(taskDy.getLong("id"), failMessage);
                    }
                }
            }
        }

        // Joins each object's task failure messages with newlines and drops the last newline. For
        // example, two failed tasks with texts A and B give "A\nB". An object whose tasks all
        // succeeded gets no entry.
        objTaskListMap.forEach((mObjId, taskList) -> {
            StringBuilder stb = new StringBuilder();
            if(taskList != null) {
                for (DynamicObject failTaskDy: taskList) {
                    if(taskFailMessageMap.get(failTaskDy.getLong("id")) != null) {
                        stb.append(taskFailMessageMap.get(failTaskDy.getLong("id")));
                        stb.append("\n");
                    }
                }
            }
            if(stb.length() > 0) {
                objFailMessageMap.put(mObjId, stb.substring(0, stb.length() -1));
            }
        });

        StringBuilder failMessageStb = new StringBuilder();
        String failReasonMessage = "";
        // Object messages are gathered in the caller's id order, not map order, so the text
        // follows the order of the request.
        for (Long fObjId:objIds) {
            if(objFailMessageMap.get(fObjId) != null) {
                failMessageStb.append(objFailMessageMap.get(fObjId));
                failMessageStb.append("\n");
            }
        }
        // Removes the trailing newline. When nothing failed the message stays "".
        if(failMessageStb.length() > 0) {
            failReasonMessage = failMessageStb.substring(0, failMessageStb.length() - 1);
        }
        PushResultBo pushResultBo = new PushResultBo();
        pushResultBo.setMessage(failReasonMessage);
        // objCount counts every requested id, including ids that were not found. taskCount counts
        // every open task that was loaded.
        pushResultBo.setObjCount(objIds.size());
        pushResultBo.setTaskCount(taskDys.length);
        pushResultBo.setSuccessCount(successTaskList.size());
        pushResultBo.setFailCount(failTaskList.size());

        return pushResultBo;
    }

    /**
     * Delegates to the entity service for the given activity id.
     */
    public boolean isExitActivityObjByActivity(Long activityId){
        return new ActivityEvaluationObjectEntityService().isExitActivityObjByActivity(activityId);
    }

    /**
     * Queries the handlers of one role and drops null entries. When the role has no handlers it
     * returns a new, mutable empty list rather than null.
     */
    public List<DynamicObject> getEvaluatoies(Long roleId) {
        FlowHandlerDomainService flowHandlerDomainService = new FlowHandlerDomainService();
        Map<Long, List<DynamicObject>> handerMap = flowHandlerDomainService.queryHandlerByRuleIds(Collections.singletonList(roleId));
        List<DynamicObject> list = handerMap.get(roleId);
        if (CollectionUtils.isNotEmpty(list)) {
            return list.stream().filter(Objects::nonNull).collect(Collectors.toList());
        }
        return new ArrayList<>(10);
    }

    /**
     * Passes the flow instance ids straight to the handler domain service and returns its
     * id-to-text map unchanged.
     */
    public Map<Long, String> getFlowInfo(List<Long> ruProcIds) {
        return new FlowHandlerDomainService().getActEvaObjProcessInfo(ruProcIds);
    }

    /**
     * Reads only the indicator field of the matching cross-indicator rows. The result keeps one
     * entry per row, so an indicator can appear more than once.
     */
    public List<Long> queryIndicatorByObject(List<QFilter> filters) {
        DynamicObject[] indicators = new ObjCrossIndicatorEntityService().query("indicator", filters.toArray(new QFilter[0]));

        return Arrays.stream(indicators).map(indicator -> indicator.getLong("indicator")).collect(Collectors.toList());
    }

    /**
     * Collects the distinct turnoversort values of the roles and returns true only when exactly
     * one value exists. An empty role set, or one that loads no rows, gives false because the set
     * size is then 0.
     */
    public boolean checkCommonSort(Set<Long> roleIdSet) {
        DynamicObject[] ruRoles = new FlowRuRoleEntityService().queryByPkValue(new ArrayList<>(roleIdSet));
        Set<Integer> set = Arrays.stream(ruRoles).map(dy -> dy.getInt("turnoversort")).collect(Collectors.toSet());
        return set.size() == 1;
    }

    /**
     * Builds one rollback request per task, with rollback type "2", the shared reason and that
     * task's indicator ids. All requests go in a single call, and the returned validation map is
     * passed back as is.
     */
    public Map<Long, String> returnEvalPersonCross(Map<Long, List<Long>> taskToIndicatorMap, String reason){
        List<RollbackParamBo> rollbackParamBos = new ArrayList<>(10);
        for (Map.Entry<Long, List<Long>> entry : taskToIndicatorMap.entrySet()) {
            Long taskId = entry.getKey();
            List<Long> indicatorIds = entry.getValue();
            RollbackParamBo bo = new RollbackParamBo();
            bo.setReason(reason);
            bo.setRuTaskId(taskId);
            bo.setRollbackType("2");
            bo.setIndicatorIds(indicatorIds);
            rollbackParamBos.add(bo);
        }
        FlowValidateResultBo flowValidateResultBo = new FlowRuSecondDomainService().rollbackToSpecifiedTask(rollbackParamBos);
        return flowValidateResultBo.getValidateMap();
    }

    /**
     * Builds handler name or number → role ids. For example, role 1 with handler Ann/E01 and role
     * 2 with handler Ann gives "Ann"→{1,2} and "E01"→{1}. Roles without handlers fall under "".
     */
    public Map<String, Set<Long>> queryNameOrNumRoleSetMap(List<Long> roleIds) {
        //角色->考核人的map
        Map<Long, List<DynamicObject>> handlerMap = new FlowHandlerDomainService().queryHandlerByRuleIds(roleIds);
        Map<Long, Set<String>> roleNameOrNumSetMap = new HashMap<>(16);
        for(Long roleId : roleIds){
            List<DynamicObject> handlerList = handlerMap.get(roleId);
            // A role with a missing or empty handler list still gets an entry through the
            // empty-string set, so it can be found under "".
            if(ObjectUtils.isEmpty(handlerList)){
                roleNameOrNumSetMap.put(roleId, getEmptyStrSet());
                continue;
            }
            Set<String> nameOrNumSet = new HashSet<>(16);
            for(DynamicObject handler : handlerList){
                if(handler == null){
                    continue;
                }

                // A name and a number are both added as separate keys, so a search by either one
                // finds the role.
                String personName = handler.getString("name");
                String personNumber = handler.getString("number");
                if(HRStringUtils.isNotEmpty(personName)){
                    nameOrNumSet.add(personName);
                }
                if(HRStringUtils.isNotEmpty(personNumber)){
                    nameOrNumSet.add(personNumber);
                }
            }
            // Handlers that were all null, or had a blank name and number, are treated like a role
            // with no handlers.
            if (nameOrNumSet.size() == 0){
                roleNameOrNumSetMap.put(roleId, getEmptyStrSet());
                continue;
            }
            roleNameOrNumSetMap.put(roleId,nameOrNumSet);
        }

        //角色->考核人的map反转
        Map<String, Set<Long>> nameOrNumRoleSetMap = new HashMap<>(16);
        roleNameOrNumSetMap.forEach((roleId, personInfoSet) ->
                personInfoSet.forEach(personNameOrNum -> {
                    // The lookup and the insert run in one pass, so a role id is added at most
                    // once per key because the value is a set.
                    Set roleSet = nameOrNumRoleSetMap.get(personNameOrNum);
                    if (roleSet != null) {
                        roleSet.add(roleId);
                    } else {
                        Set<Long> acrossIdSetNew = new HashSet<>(16);
                        acrossIdSetNew.add(roleId);
                        nameOrNumRoleSetMap.put(personNameOrNum, acrossIdSetNew);
                    }
                })
        );

        return nameOrNumRoleSetMap;
    }

    /**
     * A new set is created on each call, holding only "". This gives every empty case its own
     * entry to add to the index under the "" key.
     */
    private  Set<String> getEmptyStrSet(){
        Set<String> emptyStrSet = new HashSet<>(1);
        //将考核人的空值“”分配到角色
        emptyStrSet.add("");
        return emptyStrSet;
    }


    /**
     * Finds the evaluation objects of the activity in the given flow that sit at the given node,
     * node status and node index. It then passes their evaluation flow instance ids, despite the
     * variable name objIds, to the role service together with seq.
     */
    public List<Long> queryByListDefaultFilter(Long activityId, Object seq, Long flowId, String lastNodeStatus, Long lastNodeId, int lastIndex) {
        QFilter filter = new QFilter("activity", "=", activityId)
                .and("evalflow", "=", flowId)
                .and("nodestatus", "=", lastNodeStatus)
                .and("assessnode", "=", lastNodeId)
                .and("nodeindex", "=", lastIndex);
        DynamicObject[] objDys = new ActivityEvaluationObjectEntityService().queryOriginalArray("id,evalflowins.id", new QFilter[]{filter});
        List<Long> objIds = Arrays.stream(objDys).map(evalObjDy -> evalObjDy.getLong("evalflowins.id")).collect(Collectors.toList());
        return new FlowRuRoleEntityService().queryByRuNodeIndexAndRuProc(seq, objIds);
    }

    /**
     * Same pattern for the formulation flow, limited to objects whose assessstaus is JOINED.
     * flowId goes through toString and parseLong, which gives the same long value; a null flowId
     * throws at that call.
     */
    public List<Long> queryFormulatorByListDefaultFilter(Long activityId, Object seq, Long flowId) {
        QFilter filter = new QFilter("activity", "=", activityId)
                .and("formulateflow", "=", Long.parseLong(flowId.toString()))
                .and("assessstaus", "=", AssessStausEnum.JOINED.getStatus());

        DynamicObject[] objDys = new ActivityEvaluationObjectEntityService().queryOriginalArray("id,formulateflowins.id", new QFilter[]{filter});
        List<Long> objIds = Arrays.stream(objDys).map(evalObjDy -> evalObjDy.getLong("formulateflowins.id")).collect(Collectors.toList());
        return new FlowRuRoleEntityService().queryByRuNodeIndexAndRuProc(seq, objIds);
    }

    /**
     *  考核人姓名/编号 -> acrossId集合 的map
     */
    public Map<String, Set<Long>> getAcrossIds(QFilter qFilter, Long nodeDefId) {

        Map<Long, Set<String>> indicatorPersonInfoSetMap = new HashMap<>(16);

        // Loads the cross-indicator records selected by the caller's filter.
        DynamicObject[] crossData = new ObjCrossIndicatorEntityService().queryByFilter(qFilter);

        // Maps cross-record id to indicator id. Several records may share one indicator, so the
        // values can repeat.
        Map<Long, Long> idMap = Arrays.stream(crossData).collect(Collectors
                .toMap(dy -> dy.getLong("id"), dy -> dy.getLong("indicator"), (v1, v2) -> v2));

        CrossScoreDomainService crossScoreDomainService = new CrossScoreDomainService();
        // Asks for handlers per indicator at the given node definition. The returned map is keyed
        // by indicator id, which is how the later lookup by indicatorId uses it.
        Map<Long, QueryHandlerVO> handerMap = crossScoreDomainService.queryHandlerByCross(nodeDefId, new ArrayList<>(idMap.values()));
        for(Map.Entry<Long, QueryHandlerVO> set:handerMap.entrySet()){
            List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();
            // An indicator with no cross roles gets no set here, so its cross records fall back to
            // the "" set further down.
            if(ObjectUtils.isEmpty(crossRoleSets)){
                //该指标不存在考核人时跳过，后面按空值处理
                continue;
            }
            // Grouping and sorting by turnoversort only orders the walk. Every round's handlers
            // are merged into one set, so the result does not depend on the order.
            Map<Integer, List<DynamicObject>> turnMap = crossRoleSets.stream().collect(Collectors.groupingBy(dy -> dy.getInt("turnoversort")));
            List<Integer> keyList = turnMap.keySet().stream().sorted().distinct().collect(Collectors.toList());
            Set<String> personNameOrNumberSet = new HashSet<>(16);
            for (Integer sort : keyList) {
                List<DynamicObject> list = turnMap.get(sort);
                for (DynamicObject dy : list) {
                    DynamicObjectCollection cols = dy.getDynamicObjectCollection("entryentity");
                    for (DynamicObject obj : cols) {
                        // Both the handler's name and number become keys when they are not blank,
                        // matching the role index above.
                        String personName = obj.getDynamicObject("handlerid").getString("name");
                        String personNumber = obj.getDynamicObject("handlerid").getString("number");
                        if(HRStringUtils.isNotEmpty(personName)){
                            personNameOrNumberSet.add(personName);
                        }

                        if(HRStringUtils.isNotEmpty(personNumber)){
                            personNameOrNumberSet.add(personNumber);
                        }
                    }
                }
            }
            indicatorPersonInfoSetMap.put(set.getKey(),personNameOrNumberSet);
        }

        Map<Long, Set<String>> crossIdPersonInfoSetMap = new HashMap<>(16);
        // Gives each cross record the handler set of its indicator. A record whose indicator has
        // no set, or an empty set, gets the "" set, so it stays searchable.
        for(Map.Entry<Long, Long> set : idMap.entrySet()){

            long crossId = set.getKey();
            long indicatorId = set.getValue();
            Set personNameOrNumInInSet = indicatorPersonInfoSetMap.get(indicatorId);
            if(personNameOrNumInInSet == null || personNameOrNumInInSet.size() == 0){
                //没有考核人时分配空值""
                crossIdPersonInfoSetMap.put(crossId,getEmptyStrSet());
                continue;
            }

            crossIdPersonInfoSetMap.put(crossId,personNameOrNumInInSet);
        }

        Map<String, Set<Long>> personNameOrNumAcrossIdsMap = new HashMap<>(16);
        // Inverts the data into name or number → cross ids. For example, records 10 and 11 that
        // share handler E01 give "E01"→{10,11}, and records without handlers collect under "".
        crossIdPersonInfoSetMap.forEach((acrossId,personInfoSet) ->
                personInfoSet.forEach(personNameOrNum ->{
                    Set acrossIdSet = personNameOrNumAcrossIdsMap.get(personNameOrNum);
                    if(acrossIdSet != null){
                        acrossIdSet.add(acrossId);
                    }else{
                        Set<Long> acrossIdSetNew = new HashSet<>(16);
                        acrossIdSetNew.add(acrossId);
                        personNameOrNumAcrossIdsMap.put(personNameOrNum,acrossIdSetNew);
                    }
                })
        );
        return personNameOrNumAcrossIdsMap;

    }
}
