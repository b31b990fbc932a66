/*
 * Manages who handles evaluation-object tasks in the target-formulation flow and gathers read-only
 * views of those objects. Task, role, node and evaluation-object rows are loaded as DynamicObjects
 * through entity services. The modify and delete methods turn each row into an
 * AssignHandlerParamDTO and hand the whole batch to FlowHandlerBatchDomainService. They then
 * re-key the returned AssignHandlerVO list by task id, or by cross-indicator row id. The query
 * methods join tasks, roles, nodes and records in memory, using maps keyed by primary key. No
 * state is kept between calls.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.FormulatorRoleListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.ToBeFormulateActRecordBO;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * Has no fields: every method creates the entity or domain services it needs, so calls don't
 * depend on each other or on an order.
 */
public class ActEvalObjManageDomainService {

    /**
     * 查询任务实例数据
     * @param taskIdList    任务实例id集合
     * @return  查询到的数据
     */
    public DynamicObject[] queryTaskById(List<Object> taskIdList){
        // An empty or null id list goes straight into the "in" filter, so the outcome for no ids
        // is whatever QFilter and the entity service do with it.
        QFilter idFilter = new QFilter("id", "in", taskIdList);
        return new FlowRuTaskEntityService().query("flowrurole.flowdefrole, taskstatus, flowruproc.actevalobj, handler.name", new QFilter[]{idFilter});
    }

    /**
     * 修改待制定目标考核对象实例
     * @param taskDys   待修改考核对象实例
     */
    public Map<Long, AssignHandlerVO> modifyEvalPerson(List<DynamicObject> taskDys, String evaluator) {
        // Builds one DTO per task. Every task gets the same single handler, parsed from evaluator;
        // a non-numeric evaluator throws NumberFormatException before anything is sent.
        List<AssignHandlerParamDTO> collect = taskDys.stream().map(taskDy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            // Expects the primary key to be a Long; any other key type fails this cast.
            assignHandlerDTO.setTaskId((Long) taskDy.getPkValue());
            assignHandlerDTO.setHandlerIds(Collections.singletonList(Long.parseLong(evaluator)));
            assignHandlerDTO.setRoleId(taskDy.getLong("flowrurole.id"));
            assignHandlerDTO.setActevaObj(taskDy.getLong("flowruproc.actevalobj"));
            assignHandlerDTO.setWorkFlowType("2");
            // Hand type 1 goes with modify calls here and in modifyEvalPersonCross; the delete
            // builders use 2.
            assignHandlerDTO.setHandType((short) 1);
            return assignHandlerDTO;
        }).collect(Collectors.toList());


        List<AssignHandlerVO> assignHandlerVOs = new FlowHandlerBatchDomainService().modifyHandlerAfterStartProcess(collect);

        // The merge function keeps the last VO when two share a task id, so a duplicate never
        // throws IllegalStateException.
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId, Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 删除待制定目标考核对象实例
     * @param taskDys   待删除考核对象实例
     */
    public Map<Long, AssignHandlerVO> deleteEvalPerson(List<DynamicObject> taskDys){

        // Unlike modifyEvalPerson, each DTO names the task's current handler ("handler.id")
        // instead of a new evaluator, so the rows must carry that reference.
        List<AssignHandlerParamDTO> collect = taskDys.stream().map(taskDy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            assignHandlerDTO.setTaskId((Long) taskDy.getPkValue());
            assignHandlerDTO.setHandlerIds(Collections.singletonList(taskDy.getLong("handler.id")));
            assignHandlerDTO.setRoleId(taskDy.getLong("flowrurole.id"));
            assignHandlerDTO.setWorkFlowType("2");
            assignHandlerDTO.setHandType((short) 2);
            assignHandlerDTO.setActevaObj(taskDy.getLong("flowruproc.actevalobj"));
            return assignHandlerDTO;
        }).collect(Collectors.toList());

        List<AssignHandlerVO> assignHandlerVOs = new FlowHandlerBatchDomainService().deleteHandlerAfterStartProcess(collect);
        // As in modifyEvalPerson, a duplicate task id keeps the last VO returned.
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId, Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 根据节点定义id查询流程角色实例
     * @param nodeDefId 节点定义id
     * @return 流程角色实例
     */
    public DynamicObject[] queryRoleByNodeDefId(Long nodeDefId) {
        // Matches roles on every node instance made from this node definition, so one definition
        // id can return roles from many flow instances.
        QFilter qFilter= new QFilter("flowrunode.flownodedef", "=", nodeDefId);
        return new FlowRuRoleEntityService().query("id, name, flowdefrole", new QFilter[]{qFilter});
    }

    /**
     * 修改跨界指标考核对象的办理人
     * @param modifyList   待修改的跨界指标任务
     */
    public Map<Long, AssignHandlerVO> modifyEvalPersonCross(List<DynamicObject> modifyList, String evaluator) {
        // Collects the role instance of each task so that the evaluation object can be found
        // through the role's process.
        List<Long> ruRoleIds = modifyList.stream().map(dy -> dy.getLong("rutask.flowrurole.id")).collect(Collectors.toList());
        // The map is keyed by the raw primary key (Object), and it is looked up with a boxed Long
        // from getLong. Lookups hit only when role keys are Longs; a miss leaves actevaObj null.
        Map<Object, Long> roleToObjMap =getEvalObjMap(ruRoleIds);
        // 构建参数列表
        List<AssignHandlerParamDTO> collect = modifyList.stream().map(dy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            // Id is the cross-indicator row's own key. The result map is keyed by it too, so one
            // task with several indicators gets several entries.
            assignHandlerDTO.setId((Long) dy.getPkValue());
            assignHandlerDTO.setHandlerIds(Collections.singletonList(Long.parseLong(evaluator)));
            assignHandlerDTO.setTaskId(dy.getLong("rutask.id"));
            assignHandlerDTO.setIndicatorId(dy.getLong("indicator"));
            assignHandlerDTO.setActevaObj(roleToObjMap.get(dy.getLong("rutask.flowrurole.id")));
            assignHandlerDTO.setHandType((short) 1);
            assignHandlerDTO.setWorkFlowType("2");
            return assignHandlerDTO;
        }).collect(Collectors.toList());

        List<AssignHandlerVO> assignHandlerVOs = new FlowHandlerBatchDomainService().modifyHandlerCrossAfterStartProcess(collect);

        // Keyed by AssignHandlerVO::getId, which matches the DTO id set above rather than the task
        // id.
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getId, Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 获取考核对象
     * @param ruRoleIds   角色实例id
     * @return  考核对象
     */
    public Map<Object, Long> getEvalObjMap(List<Long> ruRoleIds){
        // Roles not found by queryByPkValue are simply absent. Duplicate role ids in the input
        // keep the last row.
        DynamicObject[] ruRoles = new FlowRuRoleEntityService().queryByPkValue(ruRoleIds);
        // getLong returns a primitive, so a role with no evaluation object maps to 0 rather than
        // null. That keeps toMap from throwing on a null value.
        return Arrays.stream(ruRoles).collect(Collectors.toMap(DataEntityBase::getPkValue
                , dy -> dy.getLong("flowruproc.actevalobj"), (v1, v2) -> v2));
    }

    /**
     * 获取流程角色实例
     * @param ruRoleIds   角色实例id
     * @return  角色实例id与角色实例的映射
     */
    public Map<Object, DynamicObject> getRoleMap(List<Long> ruRoleIds){
        // Same lookup as getEvalObjMap, but it keeps the whole role row, with the last one winning
        // on duplicate keys.
        DynamicObject[] ruRoles = new FlowRuRoleEntityService().queryByPkValue(ruRoleIds);
        return Arrays.stream(ruRoles).collect(Collectors.toMap(DataEntityBase::getPkValue
                , Function.identity(), (v1, v2) -> v2));
    }
    /**
     * 删除待制定目标考核对象实例
     * @param delList   待删除考核对象实例
     * @param roleToObjMap   角色和考核对象map
     */
    public Map<Long, AssignHandlerVO> deleteEvalPersonCross(List<DynamicObject> delList, Map<Object, Long> roleToObjMap) {
        // 转换参数
        List<AssignHandlerParamDTO> collect = delList.stream().map(taskDy -> {
            // Mirrors modifyEvalPersonCross except for the hand type. The caller supplies
            // roleToObjMap, typically built by getEvalObjMap, so the same Object-key/Long lookup
            // rule applies.
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            assignHandlerDTO.setId((Long) taskDy.getPkValue());
            assignHandlerDTO.setTaskId(taskDy.getLong("rutask.id"));
            assignHandlerDTO.setIndicatorId(taskDy.getLong("indicator"));
            assignHandlerDTO.setHandType((short) 2);
            assignHandlerDTO.setWorkFlowType("2");
            long ruRoleId = taskDy.getLong("rutask.flowrurole.id");
            // The primitive ruRoleId is boxed to Long for the lookup. A role missing from the map
            // yields a null evaluation object on the DTO.
            Long objId = roleToObjMap.get(ruRoleId);
            assignHandlerDTO.setActevaObj(objId);
            assignHandlerDTO.setRoleId(ruRoleId);
            return assignHandlerDTO;
        }).collect(Collectors.toList());
        //调用接口
        List<AssignHandlerVO> assignHandlerVOs = new FlowHandlerBatchDomainService().deleteHandlerCrossAfterStartProcess(collect);

        // Keyed by cross-indicator row id, with duplicates keeping the last VO.
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getId, Function.identity(), (v1, v2) -> v2));
    }
    /**
     * 保存
     * @param view  页面视图
     * @param activity  活动
     * @param assessObject  输入目标考核对象
     */
    public void saveAssessObjectWithInput(IFormView view, DynamicObject activity, DynamicObjectCollection assessObject){
        // Passes the arguments on in a different order: assessObject comes before activity.
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        activityEvaluationObjectDomainService.addEvaluationObjectsWithInput(view, assessObject, activity);
    }

    /**
     * 通过流程角色id获取办理人
     * @param ruRoleIds    流程角色id集合
     * @return  办理人信息
     */
    public Map<Long, List<DynamicObject>> queryHandlerByRoleIds(List<Long> ruRoleIds){
        // Delegates unchanged; the shape of the returned map is decided by
        // FlowHandlerDomainService.queryHandlerByRuleIds.
        return new FlowHandlerDomainService().queryHandlerByRuleIds(ruRoleIds);
    }

    /**
     * 通过任务id获取办理人
     * @param ruTaskIds  流程任务id集合
     * @return  办理人信息
     */
    public Map<Long, List<DynamicObject>> queryHandlerByTaskIds(List<Long> ruTaskIds){
        QFilter idFilter = new QFilter("id", "in", ruTaskIds);
        // Resolves each task to its role instance first, because handlers are looked up by role
        // and not by task.
        DynamicObject[] taskDys = new FlowRuTaskEntityService().query("flowrurole.id", new QFilter[]{idFilter});
        List<Long> roleIds = Arrays.stream(taskDys).map(task -> task.getLong("flowrurole.id")).collect(Collectors.toList());
        // The returned map comes from the role lookup, so its keys follow what
        // queryHandlerByRuleIds produces for these role ids, not the task ids passed in.
        return new FlowHandlerDomainService().queryHandlerByRuleIds(roleIds);
    }

    /**
     * 通过流程角色实例id设置目标制定人
     * @param roleRuIds    流程角色id集合
     * @param evals 设置人
     * @return 指定办理人结果
     */
    public List<AssignHandlerVO> setFormulatorByRoleRuId(List<Long> roleRuIds, List<Long> evals){
        // Assigns the whole evals list to every role instance in roleRuIds in one delegated call.
        return new FlowHandlerDomainService().assignHandlerAfterStartProcess(roleRuIds, evals);
    }

    /**
     * 按节点定义分组获取目标制定中的考核对象
     * @param flowId   考核制定流程id
     * @param activityId 活动id
     */
    public Map<Long, List<DynamicObject>> queryFormulateEvaObjByFlow(Long flowId, Long activityId) {
        // 定义考核对象节点状态
        List<String> nodeStatus = Arrays.stream(new String[]{
                AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus(),
                AssessNodeStatusEnum.TARGET_FORMULATING.getStatus()
        }).collect(Collectors.toList());

        // 查询考核对象
        QFilter qFilter = new QFilter("activity", "=", activityId)
                .and("nodestatus", "in", nodeStatus)
                .and("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId())
                .and("formulateflow", "=", flowId);
        // Selects only objects of this activity and flow that sit at the target-formulating node,
        // in either the to-be-formulated or formulating status.
        DynamicObject[] objDys = new ActivityEvaluationObjectEntityService().query("id, formulateflowins.currentnode", new QFilter[]{qFilter});

        // 查询节点id
        List<Long> nodeIds = Arrays.stream(objDys).map(dy -> dy.getLong("formulateflowins.currentnode.id"))
                .collect(Collectors.toList());
        // 根据节点id获取节点定义id
        DynamicObject[] nodeDys = new FlowRuNodeEntityService().query("flownodedef", new QFilter[]{new QFilter("id", "in", nodeIds)});

        // Groups objects by current node instance. The loop below then folds node instances into
        // their node definition, since several flow instances share one definition.
        Map<Long, List<DynamicObject>> objGroupByNodeMap = Arrays.stream(objDys).collect(
                Collectors.groupingBy(obj -> obj.getLong("formulateflowins.currentnode.id"))
        );
        // 根据节点定义id将考核对象形成组
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(16);
        // Only node instances returned by the node query are visited, so an object whose current
        // node isn't found is left out of the result.
        for(DynamicObject nodeDy : nodeDys){
            //节点定义id
            Long nodeDefId = (Long) nodeDy.getDynamicObject("flownodedef").getPkValue();
            // 节点实例id
            Long nodeId = (Long) nodeDy.getPkValue();
            // 该节点实例下的考核对象
            List<DynamicObject> objListByNode = objGroupByNodeMap.get(nodeId);

            // 首次查询节点定义
            if(ObjectUtils.isEmpty(resultMap.get(nodeDefId))){
                // Stores the grouping list itself. Later instances of the same definition append
                // to it, so the list in objGroupByNodeMap grows too.
                resultMap.put(nodeDefId, objListByNode);
            }else {
                List<DynamicObject> objListByNodeDef = resultMap.get(nodeDefId);
                // Example: node instances N1 with [a] and N2 with [b, c], both from definition D,
                // give D -> [a, b, c]. The order follows the node query result.
                objListByNodeDef.addAll(objListByNode);
                resultMap.put(nodeDefId, objListByNodeDef);
            }
        }

        return resultMap;
    }

    /**
     * 获取考核对象当前角色制定信息
     * @param idList   考核对象id
     */
    public Map<Long, String> queryEvalObjRoleInfo(List<Long> idList) {
        QFilter idFilter = new QFilter("id", "in", idList);
        DynamicObject[] objList = new ActivityEvaluationObjectEntityService().query("id, evalflowins.currentnode", new QFilter[]{idFilter});

        List<Long> nodeIds = Arrays.stream(objList)
                .map(obj -> obj.getLong("evalflowins.currentnode.id"))
                .filter(nodeId -> nodeId != 0)
                .collect(Collectors.toList());
        if(ObjectUtils.isEmpty(nodeIds)){
            // When no object has a current evaluation node, every requested id maps to an empty
            // string. Duplicate ids keep the first entry.
            return idList.stream().collect(Collectors.toMap(id -> id, id -> "", (v1, v2) -> v1));
        }
        QFilter nodeIdFilter = new QFilter("flowrunode", "in", nodeIds);
        DynamicObject[] roleDys = new FlowRuRoleEntityService().query("id, rolestatus, flowrunode, flowdefrole.rolename", new QFilter[]{nodeIdFilter});

        // Groups role instances by node instance so that each object can list all roles on its
        // current node.
        Map<Long, List<DynamicObject>> nodeDyMap = Arrays.stream(roleDys).collect(Collectors.groupingBy(nodeDy -> nodeDy.getLong("flowrunode.id")));
        // Unlike the early return above, this map holds only ids the object query found, so a
        // requested id with no row is absent rather than mapped to "".
        return Arrays.stream(objList).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> {
            long nodeId = obj.getLong("evalflowins.currentnode.id");
            if(nodeId == 0){
                return "";
            }
            List<DynamicObject> nodeDys = nodeDyMap.get(nodeId);
            if(ObjectUtils.isEmpty(nodeDys)){
                return "";
            }
            StringBuilder roleInfo = new StringBuilder();
            for (int i = 0; i < nodeDys.size(); i++) {
                // Builds "role（status）" for each role with full-width parentheses, separated by
                // ASCII commas with none after the last. Example: roles A, status text X, and B,
                // status text Y, give "A（X）,B（Y）".
                roleInfo.append(nodeDys.get(i).getString("flowdefrole.rolename"))
                        .append('（')
                        .append(FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(nodeDys.get(i).getString("rolestatus")).getText())
                        .append('）')
                        .append(i == nodeDys.size() - 1 ? "" : ',');
            }

            return roleInfo.toString();
        }, (v1, v2) -> v2));
    }

    /**
     * 查询活动下待制定目标考核对象信息
     * @param activityId    活动id
     * @return  待制定目标考核对象信息
     */
    public DynamicObject[] queryToBeFormulateObjs(Long activityId) {
        return new ActivityEvaluationObjectEntityService().queryTobeFormulateObjs(activityId);
    }

    /**
     * 查询考核对象记录
     * @param objIds 考核对象id集合
     * @return  考核对象id与记录信息的映射
     */
    public Map<Long, ToBeFormulateActRecordBO> queryActRecordByObjIds(List<Long> objIds) {
        DynamicObject[] records = new ActivityObjRecordEntityService().queryActRecordByObjIds(objIds);

        // One BO per record, keyed by evaluation object. Records of the same object are merged by
        // the function at the end of the collector.
        return Arrays.stream(records).collect(Collectors.toMap(records1 -> records1.getLong("actevalobj"), records2 -> {
            ToBeFormulateActRecordBO actRecordBO = new ToBeFormulateActRecordBO();
            // 考核对象目标制定
            if(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus().equals(records2.getString("nodestatus"))
                    && Long.parseLong(ProcessManageApEnum.TARGET_FORMULATING.getLabId()) == records2.getLong("assessnode")
                    && AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId() == records2.getLong("nodeindex")){
                // Process is set only when all three hold: status is target formulating, the
                // assessnode matches the target-formulating label id, and the node index matches
                // the target-formulating node id.
                actRecordBO.setProcess(true);
            }else if(AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(records2.getString("nodestatus"))
                    && Long.parseLong(ProcessManageApEnum.TARGET_FORMULATING.getLabId()) == records2.getLong("assessnode")
                    && AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId() == records2.getLong("nodeindex")){
                // 考核对象目标下达
                actRecordBO.setDist(true);
            }

            // A record matching neither branch yields a BO with neither flag set by this code.
            return actRecordBO;
        }, (records1, records2) -> records1.isProcess() ? records1 : (records2.isDist() ? records2 : records1)));
    }

    /**
     * 根据考核对象id查询考核对象
     * @param actevalobjIds 考核对象id
     * @return  考核对象
     */
    public DynamicObject[] queryActivityEvaluationObjectArrayById(Long[] actevalobjIds) {
        return new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectsByIds(actevalobjIds);
    }

    /**
     * 获取目标制定角色列表数据
     * @return FormulatorRoleListDataBO
     */
    public List<FormulatorRoleListDataBO> getFormulatorRoleListData (Long activityId) {
        // The result list gets one entry per role instance, not per evaluation object.
        List<FormulatorRoleListDataBO> roleListDatas = new ArrayList<>(10);

        // 获取考核对象
        DynamicObject[] objs =  new ActivityEvaluationObjectEntityService().queryTobeFormulateObjs(activityId);
        // 获取考核对象的流程实例id
        Map<Object, DynamicObject> formulateFlowInstIdMap = Arrays.stream(objs).filter(obj -> obj.getLong("formulateflowins.id") != 0).collect(Collectors.toMap(obj -> obj.getLong(
                "formulateflowins.id"), Function.identity() , (v1, v2) -> v2));

        // Restricts roles to this activity and to the formulation process instances of the objects
        // kept above. Objects with no formulation instance id (0) were filtered out, so they
        // contribute no roles.
        QFilter filter = new QFilter("activity", "=", activityId).and("flowruproc", "in", formulateFlowInstIdMap.keySet());
        // 查询流程角色实例
        String selectPro = "flowruproc, flowrunode, issethandler";
        DynamicObject[] roleArr = new FlowRuRoleEntityService().query(selectPro, new QFilter[]{filter});
        // Handlers are fetched for all roles at once. The loop below then reads them from the map
        // instead of querying per role.
        List<Long> roleIds = Arrays.stream(roleArr).map(role1 -> role1.getLong("id")).collect(Collectors.toList());

        // Handler lookup goes through the application service.
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();

        Map<Long, List<DynamicObject>> roleHandlerMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryHandlerByRoleIds(roleIds);

        for(DynamicObject role: roleArr){
            FormulatorRoleListDataBO dataBO = new FormulatorRoleListDataBO();
            // The role's process was filtered to the map's keys, so this lookup is expected to
            // find an object. When two objects share an instance id, the last one kept by toMap is
            // used.
            DynamicObject evalObj = formulateFlowInstIdMap.get(role.getLong("flowruproc.id"));
            String personName = evalObj.getString("employee.name");
            dataBO.setPerfFileNumber(evalObj.getString("perffile.number"));
            dataBO.setName(personName);
            dataBO.setNumber(evalObj.getString("employee.empnumber"));
            // Removes every occurrence of the employee name from the process name. A null employee
            // name would throw in String.replace.
            String processName = role.getString("flowruproc.name").replace(personName, "");
            dataBO.setProcessName(processName);
            dataBO.setNodeName(role.getString("flowrunode.name"));
            if(!ObjectUtils.isEmpty(roleHandlerMap)) {
                List<DynamicObject> roleHandleList = roleHandlerMap.get(role.getLong("id"));
                if (!ObjectUtils.isEmpty(roleHandleList)) {
                    // Renders handlers as "name(number)" joined by commas, skipping null entries.
                    // The handle field stays unset when the role has no handlers.
                    String handler = roleHandleList.stream().filter(Objects::nonNull).map(roleHandler -> roleHandler.getString("name") + "(" + roleHandler.getString("number") + ")").collect(Collectors.joining(","));
                    dataBO.setHandle(handler);
                }
            }
            // Converts the boolean flag into a localized yes or no string via ResManager resource
            // keys.
            dataBO.setIsSetHandler(role.getBoolean("issethandler") ? ResManager.loadKDString("是", "ActEvalObjManageDomainService_3", "opmc-epa-business") : ResManager.loadKDString("否", "ActEvalObjManageDomainService_4", "opmc-epa-business"));
            dataBO.setRole(role.getString("name"));
            // 岗位
            dataBO.setJob(evalObj.getString("perffilev.position.name"));
            // 所属行政组织
            dataBO.setAdminorg(evalObj.getString("affiliateadminorg.name"));
            // 所属单位
            dataBO.setBelongCom(evalObj.getString("perffilev.company.name"));
            // Each role row mixes role fields with fields of its evaluation object, such as
            // position, admin org and company.
            roleListDatas.add(dataBO);
        }

        return roleListDatas;
    }

    /**
     * 通过考核对象id获取考核对象
     *
     * @param evalObjIds 考核对象实例id
     * @return 考核对象
     */
    public DynamicObject[] queryActEvalObjByIds(List<Long> evalObjIds) {
        return new ActivityEvaluationObjectEntityService().queryActEvalObjByIds(evalObjIds);
    }
    /**
     * 通过考核对象id获取关联指标
     *
     * @param evalObjIds 考核对象实例id
     * @return 考核对象id与（指标id, 区域id）映射
     */
    public Map<Long,Map<Long,Long>> queryIndicatorByObjIds(List<Long> evalObjIds){
        // 查询考核对象和关联指标
        DynamicObject[] dys = new ObjCrossIndicatorEntityService().queryIndicatorByObjIds(evalObjIds);
        // Sized for the number of requested objects. Objects with no indicator rows don't appear
        // in the map.
        Map<Long, Map<Long, Long>> retMap = Maps.newHashMapWithExpectedSize(evalObjIds.size());
        // 构建返回值
        for(DynamicObject dy : dys){
            Long evalObjId = dy.getLong("actevalobj");
            Long indicatorId = dy.getLong("indicator");
            Long areaId = dy.getLong("area");
            // Creates the inner map the first time an object is seen. A repeated indicator for the
            // same object overwrites its area with the later row's.
            Map<Long, Long> indicatorMap = retMap.computeIfAbsent(evalObjId, k -> new HashMap<>(16));
            indicatorMap.put(indicatorId, areaId);
        }

        return retMap;
    }

    /**
     * 修改流程办理人
     *
     * @return 修改结果
     */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, Map<String, List<Long>> handlerInfo){
        // 流程参数列表
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(10);
        // 任务和考核对象映射map
        Map<Long, Long> taskObjMap = dataEntities.stream().collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowruproc.actevalobj"), (v1, v2) -> v2));
        // 任务和角色映射map
        Map<Long, Long> taskRoleMap = dataEntities.stream().collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowrurole.id"), (v1, v2) -> v2));

        // 组装参数
        for(ExtendedDataEntity task : dataEntities){
            // Both lookup maps are keyed by this same id. If ids repeat, each entity still gets a
            // DTO, but its role and evaluation object come from the last entity with that id.
            long taskId = task.getDataEntity().getLong("id");
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            dto.setRoleId(taskRoleMap.get(taskId));
            dto.setTaskId(taskId);
            // Every task gets the same handler list, taken from the "handlers" key. If the key is
            // missing, the DTO gets null.
            dto.setHandlerIds(handlerInfo.get("handlers"));
            dto.setActevaObj(taskObjMap.get(taskId));
            // Unlike the other builders, no workflow type is set on these DTOs.
            dto.setHandType((short)1);
            handlerParamDTOs.add(dto);
        }
        // 返回指定办理人
        return new FlowHandlerBatchDomainService().modifyHandlerAfterStartProcess(handlerParamDTOs);
    }

}
