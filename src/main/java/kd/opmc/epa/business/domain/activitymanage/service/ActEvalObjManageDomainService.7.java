/*
 * Builds the list data behind an assessment activity's management views and writes interview flow
 * instances back to interview objects. Each query method loads records through entity and
 * application services and indexes them into maps keyed by id. It then joins those maps row by row
 * into business objects such as EvaluatorListDataBO, AcrossEvaluatorListDataBO and TaskCrossBo.
 * Every map built here keeps the later element when keys repeat, because of the (v1, v2) -> v2
 * merge. No state is kept between calls, and each method creates its own service instances.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entity.AcrossEvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.EvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.TaskCrossBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.RutaskIndRelationEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * 考核活动评价对象管理领域服务类
 **/
public class ActEvalObjManageDomainService {


    /**
     * 1、获取考核活动所有待评价评价对象
     * 2、考核对象状态为待评价
     * 3、评价流程为待评状态（查询节点集合）
     *
     * @param activityId 考核活动id
     * @param nodeIndex  节点索引
     * @return 待评价对象的评价人列表数据
     */
    public List<EvaluatorListDataBO> getEvaluatorListData(Long activityId, Object nodeIndex) {

        // One EvaluatorListDataBO is produced per matching role, not per evaluation object. An
        // object whose flow has three pending roles therefore yields three rows.
        List<EvaluatorListDataBO> evaluatorListDataBOs = new ArrayList<>(10);
        // 获取待评价考核对象
        DynamicObject[] objs = queryToBeEvalObjs(activityId, nodeIndex);
        // 筛选出能够进行评价的评价流程
        Map<Object, DynamicObject> evalFlowInstIdMap = Arrays.stream(objs).filter(obj -> obj.getLong("evalflowins.id") != 0)
                .collect(Collectors.toMap(obj -> obj.getLong("evalflowins.id"), Function.identity(), (v1, v2) -> v2));

        // Only flow instance ids that survived the non-zero filter above reach this query. Objects
        // with evalflowins.id equal to 0 can never produce a row. Roles flagged iscrossrole are
        // excluded from this list.
        QFilter filter = new QFilter("activity", "=", activityId)
                .and("flowruproc", "in", evalFlowInstIdMap.keySet())
                .and("iscrossrole", "!=", true);
        // 查询符合条件的角色
        String selectPro = "flowruproc, flowrunode, issethandler,turnoversort";
        // Later code also reads id, name, flowruproc.id, flowruproc.name and flowrunode.name from
        // these role objects. Those are reached through the selected reference fields.
        DynamicObject[] roleArr = new FlowRuRoleEntityService().query(selectPro, new QFilter[]{filter});

        // 查询能够进行评价角色的处理人
        List<Long> roleIds = Arrays.stream(roleArr).map(role -> role.getLong("id")).collect(Collectors.toList());

        // 获取角色处理人Map
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        // Handlers for all roles are fetched in one batch keyed by role id, so the loop below does
        // no per-role query.
        Map<Long, List<DynamicObject>> roleHandlerMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryHandlerByRoleIds(roleIds);

        // Rows are emitted in the order the role query returns them.
        for (DynamicObject role : roleArr) {

            EvaluatorListDataBO dataBO = new EvaluatorListDataBO();
            // The lookup uses the role's process id, which matches the evalflowins.id keys used in
            // the filter. When two objects share one flow instance, the map kept the later object,
            // so every role of that instance shows that object.
            DynamicObject evalObj = evalFlowInstIdMap.get(role.getLong("flowruproc.id"));
            // 评价对象名称
            String personName = evalObj.getString("employee.name");
            // 绩效档案编号
            dataBO.setPerfFileNumber(evalObj.getString("perffilev.number"));
            // 名称
            dataBO.setName(personName);
            // 编号
            dataBO.setNumber(evalObj.getString("employee.empnumber"));
            // 评价过程
            String processName = role.getString("flowruproc.name").replace(personName,"");
            // Every occurrence of the person's name is stripped from the process name, and
            // surrounding text is kept. For example, with personName "EMP", the name "EMP annual
            // review" becomes " annual review", leading space included.
            dataBO.setProcessName(processName);
            // 当前评价节点
            dataBO.setNodeName(role.getString("flowrunode.name"));
            // 处理人
            if (!ObjectUtils.isEmpty(roleHandlerMap)) {
                // A role with no handler entry, or an empty handler map, leaves the handle field
                // unset rather than empty.
                List<DynamicObject> roleHandleList = roleHandlerMap.get(role.getLong("id"));
                if (!ObjectUtils.isEmpty(roleHandleList)) {
                    // Null handlers are skipped, and each remaining one renders as name(number),
                    // joined by commas. Two handlers give "A(001),B(002)".
                    String handler = roleHandleList.stream().filter(Objects::nonNull).map(roleHandler ->
                            roleHandler.getString("name") + "(" + roleHandler.getString("number") + ")").collect(Collectors.joining(","));
                    // 处理人名称
                    dataBO.setHandle(handler);
                }
            }
            // 处理顺序
            dataBO.setTurnoversort(role.getInt("turnoversort"));
            // 是否设置处理人
            dataBO.setIsSetHandler(role.getBoolean("issethandler") ? ResManager.loadKDString("是", "ActEvalObjManageDomainService_3", "opmc-epa-business",
            new Object[0]) : ResManager.loadKDString("否", "ActEvalObjManageDomainService_4", "opmc-epa-business",
            new Object[0]));
            // 评价角色
            dataBO.setRole(role.getString("name"));
            // 职位
            dataBO.setJob(evalObj.getString("perffilev.position.name"));
            // 行政组织
            dataBO.setAdminorg(evalObj.getString("affiliateadminorg.name"));
            // 所属公司
            dataBO.setBelongCom(evalObj.getString("perffilev.company.name"));

            // The other fields come from the role, and the job, admin org and company come from
            // the matched evaluation object.
            evaluatorListDataBOs.add(dataBO);
        }

        // The result is empty when no object has a flow instance or no non-cross role matches.
        return evaluatorListDataBOs;
    }


    /**
     * 1：查询待评价考核对象中能够进行跨功能评分的指标
     * <p>
     * 2：查询各评价流程中的跨功能评分节点
     * <p>
     * 3：按节点查询每个指标的跨功能评分人，生成跨功能评价人列表数据
     *
     * @param activityId：考核活动id
     * @param nodeIndex 节点索引
     * @return 跨功能评价人列表数据
     */
    public List<AcrossEvaluatorListDataBO> getAcrossEvaluatorListData(Long activityId, Object nodeIndex) {
        // The result holds one row per cross-function indicator per cross-score node of the
        // indicator's flow. Three indicators in a flow with two such nodes give six rows.
        List<AcrossEvaluatorListDataBO> acrossEvaluatorListDataBOS = new ArrayList<>(10);
        // 待评价评价对象
        DynamicObject[] objs = queryToBeEvalObjs(activityId, nodeIndex);
        // 获取评价对象id集合
        List<Long> objIds = Arrays.stream(objs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // 查询能够进行跨功能评分的指标
        String selectField = "employee.name, employee.empnumber,actevalobj.affiliateadminorg.name,indctrname,actevalobj." +
                "perffile.number,actevalobj.perffile.position,actevalobj.perffile.company.name,actevalobj.modifytime,actevalobj.evalflow";
        // The indicator query follows references through actevalobj, so each indicator row carries
        // its evaluation object's file, org and flow data.
        DynamicObject[] actevalobjinds = new ObjCrossIndicatorEntityService().queryIndicatorFieldByObjIds(selectField, objIds);
        // When there are no cross-function indicators, the method returns the empty list before
        // any flow, file or node lookups.
        if (null == actevalobjinds || actevalobjinds.length == 0) {
            return acrossEvaluatorListDataBOS;
        }
        //评价流程与跨功能指标映射
        Map<Long, List<DynamicObject>> flowEvalIndMap = Arrays.stream(actevalobjinds).collect(Collectors.groupingBy(obj -> obj.getLong("actevalobj.evalflow.id")));

        // 跨功能指标与员工绩效档案映射关系
        Map<Long, Long> inIdPerfFileIdMap = Arrays.stream(actevalobjinds)
                .collect(Collectors.toMap(itemL -> itemL.getLong("id"), itemB -> itemB.getLong("actevalobj.perffile.id"), (v1, v2) -> v2));
        // An object with several indicators contributes its perf file id once per indicator, so
        // this list may contain repeats.
        List<Long> perfFileIdList = new ArrayList<>(inIdPerfFileIdMap.values());
        DynamicObject[] perffileListByIds = new PerffileEntityService().getPerffileListByIds("position.name,company.name", perfFileIdList);
        // Files are indexed by id so each indicator can be joined to its position and company
        // below.
        Map<Long, DynamicObject> idPerfFileMap = Arrays.stream(perffileListByIds)
                .collect(Collectors.toMap(itemL -> itemL.getLong("id"), Function.identity(), (v1, v2) -> v2));
        Map<Long, DynamicObject> inIdPerfFileDyMap = new HashMap<>(16);
        // An indicator whose perf file was not returned maps to null here.
        inIdPerfFileIdMap.forEach((inId, perfFileId) -> inIdPerfFileDyMap.put(inId, idPerfFileMap.get(perfFileId)));
        // A single application service instance serves the flow, process and evaluator lookups
        // that follow.
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        // 获取对应的评价流程
        Map<Object, Long> flowsCount = Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("evalflow").getPkValue(), Collectors.counting()));
        // 查询评价流程
        DynamicObject[] flows = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowByPkValue(flowsCount.keySet());
        // The flow id order set here drives both the node collection and the order of the output
        // rows.
        List<Long> flowIdList = Arrays.stream(flows).map(flow -> flow.getLong("id")).collect(Collectors.toList());
        DynamicObject perfWorkFlow = new AssessActivityDomainService().queryPerfWorkFlow(activityId);
        // The activity's workflow entries carry an isdefaultflow flag per flowid.
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        // 设置评价流程默认流程标志
        Map<Long, Boolean> temMap = flowEntry.stream().collect(Collectors.toMap(itemL -> itemL.getLong("flowid"), itemB -> itemB.getBoolean("isdefaultflow"), (v1, v2) -> v2));
        // The default flag is copied onto each loaded flow object as isdefault. Flows absent from
        // the activity's entries are left untouched.
        Arrays.stream(flows).forEach(item -> {
            if (temMap.containsKey(item.getLong("id"))) {
                item.set("isdefault", temMap.get(item.getLong("id")));
            }
        });


        // 评价流程id与评价流程名称映射关系
        Map<Long, String> flowNameMap = Arrays.stream(flows).collect(Collectors.toMap(flow -> flow.getLong("id"), flow -> flow.getString("name"), (v1, v2) -> v2));

        // 评价流程--》跨功能评分节点映射关系
        Map<Long, List<Long>> flowNodeMap = Arrays.stream(flows).collect(Collectors.toMap(flow -> flow.getLong("id"), flow -> {
            //查询评价流程里面的评价节点
            Long flowProcId = flow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
            // A flow's cross-score nodes come from the process definition named in its first
            // entryentity row. One process query runs per flow inside this collector.
            DynamicObject flowProc = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowProcPkValue(flowProcId);
            // Only node entries with crossscore set are kept. A flow without any maps to an empty
            // list and later contributes no rows.
            return flowProc.getDynamicObjectCollection("nodeentry")
                    .stream().filter(dy -> dy.getBoolean("crossscore")).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        }, (v1, v2) -> v2));

        // Cross-score node ids from every flow are gathered so their names can be fetched in a
        // single query. Repeats are allowed.
        List<Long> nodeIdList = new ArrayList<>(10);
        for (Long flowId : flowIdList) {
            List<Long> nodeIdList1 = flowNodeMap.get(flowId);
            nodeIdList.addAll(nodeIdList1);
        }

        // NodeFlowMap records which flow each evaluated node belongs to, so the row loop can
        // resolve the flow name from a node id.
        Map<Long, Long> NodeFlowMap = new HashMap<>(16);
        // 评价节点与跨功能评分人映射关系
        Map<Long, Map<Long, String>> nodeIndEvaluatorMap = new HashMap<>(16);
        // Evaluators are looked up once per node, not per indicator. Each call passes all of the
        // flow's indicator ids together.
        flowNodeMap.forEach((flowId, defNodeIdList) -> {
            for (Long defNodeId : defNodeIdList) {
                // 该评价流程的评价对象能进行跨功能评分的指标
                List<DynamicObject> indsInFlow = flowEvalIndMap.get(flowId);
                // Nodes of flows that have no cross indicators are skipped. They get no entry in
                // nodeIndEvaluatorMap, and the row loop later drops them through its null check.
                if (CollectionUtils.isEmpty(indsInFlow)) {
                    continue;
                }
                // Indicator ids are handed to getEvaluatorMap as an Object array. The returned map
                // is read below by indicator id and yields the evaluator name.
                Object[] inIds = indsInFlow.stream().map(obj -> obj.get("id")).collect(Collectors.toList()).toArray();
                // 查询跨功能评分人
                Map<Long, String> evaluatorMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatorMap(defNodeId, inIds);
                nodeIndEvaluatorMap.put(defNodeId, evaluatorMap);
                NodeFlowMap.put(defNodeId, flowId);
            }
        });


        // Node names are loaded in one batch for every collected cross-score node id.
        DynamicObject[] flowDefNodes = new FlowDefNodeEntityService().getFlowDefNode(nodeIdList);
        Map<Long, String> nodeIdNameMap = Arrays.stream(flowDefNodes)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("nodename"), (v1, v2) -> v2));
        // Flows without cross indicators produce no rows.
        for (Long flowId : flowIdList) {
            List<DynamicObject> evalObjInd = flowEvalIndMap.get(flowId);
            if (CollectionUtils.isEmpty(evalObjInd)) {
                continue;
            }
            // Every id in flowIdList has an entry here, because both come from the same flows
            // array.
            List<Long> tNodeIdList = flowNodeMap.get(flowId);
            for (DynamicObject indy : evalObjInd) {
                // The nesting puts rows in indicator-then-node order within each flow.
                for (Long tNodeId : tNodeIdList) {
                    Map<Long, String> evaluatorMap = nodeIndEvaluatorMap.get(tNodeId);
                    // A null map means the node was skipped above, so no row is written for it.
                    if (evaluatorMap != null) {
                        // The value is null when the node assigns no evaluator to this indicator.
                        String evalName = evaluatorMap.get(indy.getLong("id"));

                        AcrossEvaluatorListDataBO acrossEvaluatorListDataBO = new AcrossEvaluatorListDataBO();
                        // 设置绩效档案编号
                        acrossEvaluatorListDataBO.setFileNo(indy.getString("actevalobj.perffile.number"));
                        // 设置评价对象名称
                        acrossEvaluatorListDataBO.setName(indy.getString("employee.name"));
                        // 设置评价对象编号
                        acrossEvaluatorListDataBO.setPersonNumber(indy.getString("employee.empnumber"));
                        // 设置行政组织名称
                        acrossEvaluatorListDataBO.setAdminOrgName(indy.getString("actevalobj.affiliateadminorg.name"));
                        // 设置指标名称
                        acrossEvaluatorListDataBO.setIndName(indy.getString("indctrname"));
                        // The flow name is resolved through the node's recorded owning flow, not
                        // taken directly from flowId.
                        String flowName = flowNameMap.get(NodeFlowMap.get(tNodeId));
                        acrossEvaluatorListDataBO.setFlowName(flowName);
                        // 设置节点名称
                        acrossEvaluatorListDataBO.setDefNodeName(nodeIdNameMap.get(tNodeId));
                        // 设置评分人名称
                        acrossEvaluatorListDataBO.setEvalName(evalName);
                        // The yes and no labels are loaded from the localized resources for each
                        // row.
                        String yes = ResManager.loadKDString("是", "ActEvalObjManageDomainService_3", "opmc-epa-business", new Object[0]);
                        String no = ResManager.loadKDString("否", "ActEvalObjManageDomainService_4", "opmc-epa-business", new Object[0]);

                        // The row counts as having a handler only when a non-blank evaluator name
                        // exists. This differs from the issethandler flag used by the non-cross
                        // list.
                        acrossEvaluatorListDataBO.setIsSetHandler(StringUtils.isNotBlank(evalName) ? yes : no);
                        // 设置职位
                        acrossEvaluatorListDataBO.setJob(inIdPerfFileDyMap.get(indy.getLong("id")).getString("position.name"));
                        // 设置所属公司
                        acrossEvaluatorListDataBO.setBelongCom(inIdPerfFileDyMap.get(indy.getLong("id")).getString("company.name"));

                        // Position and company above come from the perf file joined by indicator
                        // id, not from the select fields of the indicator query.
                        acrossEvaluatorListDataBOS.add(acrossEvaluatorListDataBO);
                    }
                }
            }
        }

        return acrossEvaluatorListDataBOS;
    }


    /**
     * 获取评价对象绩效档名称
     */
    public Map<Long, String> getActEvalObjPerffileNamesByObjIds(List<Long> evalObjIds) {
        // The result holds an entry for every input id, with values being employee names or empty
        // strings.
        Map<Long, String> resultMap = new HashMap<>(16);
        DynamicObject[] actevalObjs = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,perffile.id", evalObjIds);
        // Perf file ids are de-duplicated before the batch query, because several objects may
        // share one file.
        DynamicObject[] perfFiles = new PerffileEntityService().getPerffileListByIds("id,assignment.employee.name",
                Arrays.stream(actevalObjs).map(e -> e.getLong("perffile.id")).distinct().collect(Collectors.toList()));
        Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));
        // Objects are indexed by id so the loop below can resolve each input id without further
        // queries.
        Map<Long, DynamicObject> actevalObjMap = Arrays.stream(actevalObjs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));
        for (Long evalObjId : evalObjIds) {
            // computeIfAbsent computes a value only once per id, so duplicate input ids cost
            // nothing extra. An id with no object looks up perf file id 0. When no file is found,
            // the name becomes an empty string.
            resultMap.computeIfAbsent(evalObjId, v -> {
                // 绩效档案id
                Long perFileId = actevalObjMap.get(evalObjId) == null ? 0L : actevalObjMap.get(evalObjId).getLong("perffile.id");
                // 赋值绩效档案名称
                return perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("assignment.employee.name");
            });
        }
        return resultMap;
    }

    /**
     * 获取评价对象绩效档编号，姓名
     */
    public Map<Long, Map<String, String>> getActEvalObjPerffilePersonInfoByObjIds(
            List<Long> evalObjIds) {
        // Each value is a small map with the keys "empnumber" and "name".
        Map<Long, Map<String, String>> resultMap = new HashMap<>(16);
        DynamicObject[] actevalObjs = new ActivityEvaluationObjectEntityService().
                queryActivityEvaluationObjectById("id,perffile.id",evalObjIds);
        // File ids are de-duplicated here too, and employee name and number are read straight from
        // the perf file.
        DynamicObject[] perfFiles = new PerffileEntityService().getPerffileListByIds("id,employee.name,employee.empnumber",
                Arrays.stream(actevalObjs).map(e -> e.getLong("perffile.id")).distinct().collect(Collectors.toList()));
        Map<Long,DynamicObject> perFilesMap = Arrays.stream(perfFiles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));
        Map<Long, DynamicObject> actevalObjMap = Arrays.stream(actevalObjs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));
        for (Long evalObjId : evalObjIds) {
            // When the lambda returns null, computeIfAbsent stores no mapping. Ids with no
            // matching evaluation object are therefore absent from the result instead of mapping
            // to null.
            resultMap.computeIfAbsent(evalObjId, v ->{
                Map<String, String> perFilePersonInfo = new HashMap<>(16);
                // A found object whose perf file is missing still gets an entry, with both fields
                // set to empty strings.
                if (actevalObjMap.get(evalObjId) != null){
                    // 绩效档案id
                    Long perFileId = actevalObjMap.get(evalObjId).getLong("perffile.id");
                    // 赋值绩效档案编号
                    perFilePersonInfo.put("empnumber",perFilesMap.get(perFileId) == null?"":perFilesMap.get(perFileId).getString("employee.empnumber"));
                    // 赋值绩效档案名称
                    perFilePersonInfo.put("name",perFilesMap.get(perFileId) == null?"":perFilesMap.get(perFileId).getString("employee.name"));
                    return perFilePersonInfo;
                }
                return null;
            } );
        }
        return resultMap;
    }

    /**
     * 查询已经评价的了的考核对象
     */
    public DynamicObject[] queryEvaluatedObj(Long activityId) {
        // Delegates to queryNormalEvaluated.
        return queryNormalEvaluated(activityId);
    }

    /**
     * 根据任务指标关系表主键，查询跨功能评分任务信息
     *
     * @param idList 任务指标关系表主键
     * @return 跨功能评分任务信息
     */
    public Map<Long, TaskCrossBo> queryTaskCrossInfo(List<Object> idList) {
        // Each relation row links a runtime task to an indicator. Its primary key becomes both the
        // result key and the entryid.
        DynamicObject[] dys = new RutaskIndRelationEntityService().queryById(idList);
        List<Long> indicatorIds = Arrays.stream(dys).map(dy -> dy.getLong("indicator")).collect(Collectors.toList());
        DynamicObject[] crossIndDys = new ObjCrossIndicatorEntityService().queryByIndicatorId(indicatorIds);
        // Cross indicators are keyed by indicator id. When several rows share one indicator, only
        // the last is kept.
        Map<Long, DynamicObject> crossIndMap = Arrays.stream(crossIndDys).collect(Collectors.toMap(dy -> dy.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
        // Each row's role is reached through rutask.flowrurole, and all roles are loaded in one
        // batch.
        List<Long> roleIds = Arrays.stream(dys).map(dy -> dy.getLong("rutask.flowrurole.id")).collect(Collectors.toList());
        DynamicObject[] roleDys = new FlowRuRoleEntityService().queryByPkValue(roleIds);
        // The primary key is cast to Long, so the map keys must match the Long values read with
        // getLong.
        Map<Long, DynamicObject> roleDyMap = Arrays.stream(roleDys).collect(Collectors.toMap(dy -> (Long) dy.getPkValue(), Function.identity(), (v1, v2) -> v2));
        // The map is presized to the number of relation rows, one entry per row.
        Map<Long, TaskCrossBo> map = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            DynamicObject crossInd = crossIndMap.get(dy.getLong("indicator"));
            DynamicObject roleDy = roleDyMap.get(dy.getLong("rutask.flowrurole.id"));
            TaskCrossBo taskCrossBo = new TaskCrossBo();
            taskCrossBo.setEntryid((Long) dy.getPkValue());
            // Indicator, area name and indicator name come from the cross indicator record. Role
            // status and turnover order come from the task's role.
            taskCrossBo.setIndicator(crossInd.getLong("indicator"));
            taskCrossBo.setAreaName(crossInd.getString("areaname"));
            taskCrossBo.setIndicatorName(crossInd.getString("indctrname"));
            taskCrossBo.setRutask(dy.getLong("rutask.id"));
            taskCrossBo.setRoleStatus(roleDy.getString("rolestatus"));
            taskCrossBo.setRoleTurnoverSort(roleDy.getInt("turnoversort"));
            map.put((Long) dy.getPkValue(), taskCrossBo);
        }

        return map;
    }

    /**
     * 根据考核对象id获取流程实例信息
     *
     * @param objIds 考核对象id
     * @return K:考核对象id，V:流程实例信息
     */
    public Map<Long, String> getObjFlowInfo(List<Long> objIds) {
        // A null or empty list returns a new empty map without querying.
        if (objIds == null || objIds.size() == 0) {
            return new HashMap<>();
        }
        //流程实例
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService()
                .queryActivityEvaluationObjectById("evalflowins.id", objIds);
        //k:考核对象id，v：流程实例id
        Map<Long, Long> objFlowMap = Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"),
                y -> y.getLong("evalflowins.id"), (v1, v2) -> v2));
        List<Long> ruProcIds = Arrays.stream(objs).map(dy -> dy.getLong("evalflowins.id")).collect(Collectors.toList());
        // Flow info is fetched once for all instance ids and then joined back to the objects.
        Map<Long, String> flowIdInfoMap = getFlowInfo(ruProcIds);
        Map<Long, String> objFlowInfoMap = new HashMap<>(16);
        // An object whose instance has no info entry maps to null.
        objFlowMap.forEach((obj, flow) -> objFlowInfoMap.put(obj, flowIdInfoMap.get(flow)));
        return objFlowInfoMap;
    }

    /**
     * 按制定流程统计制定监控考核对象数量
     *
     * @param activityId 活动ID
     * @return K:制定流程主键，V:考核对象数量
     */
    public Map<Object, Long> queryFormulateMonitorFlowsMap(Long activityId) {
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryFormulateMonitorObjs(activityId);
        // Objects are counted per formulateflow primary key. For example, three objects on flow A
        // and one on flow B give {A=3, B=1}.
        return Arrays.stream(objs)
                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(), Collectors.counting()));
    }

    /**
     * 按面谈流程统计面谈对象数量
     *
     * @param activityId 活动ID
     * @return K:面谈流程id，V:面谈对象数量
     */
    public Map<Object, Long> queryInterViewMonitorFlowsMap(Long activityId) {
        DynamicObject[] objs = new InterviewObjEntityService().queryInterObjNoTOBe(activityId);
        // Interview objects are counted per interflow id, using the same grouping as above.
        return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getLong("interflow.id"), Collectors.counting()));
    }

    /**
     * 更新面谈对象流程实例信息
     *
     * @param intInsMap k:面谈对象id,v 面谈流程实例id
     */
    public boolean updateIntObjFlowInstance(Map<Long, Long> intInsMap) {
        // The keys are copied into a set to build the id IN filter.
        Set<Long> actEvaObjIdSet = new HashSet<>(16);
        actEvaObjIdSet.addAll(intInsMap.keySet());
        // 构建QFilter对象
        QFilter qFilter = new QFilter("id", "in", actEvaObjIdSet);
        // 调用query方法获取DynamicObject数组
        DynamicObject[] intObjDyns = new InterviewObjEntityService().
                query("id,interflowins", new QFilter[]{qFilter});
        for (DynamicObject intObjDyn : intObjDyns) {
            // Only objects whose map value is non-null get their interflowins replaced. Others
            // keep their current value.
            if (null != intInsMap.get(intObjDyn.getLong("id"))) {
                intObjDyn.set("interflowins",
                        intInsMap.get(intObjDyn.getLong("id")));
            }
        }
        // Every queried object is saved in one call, including those left unchanged.
        new InterviewObjEntityService().save(intObjDyns);

        // The return value is always true. The shown code reports no other outcome.
        return true;
    }

    /**
     * 通过考核活动id获取考核活动节点索引
     *
     * @param activityId 考核活动id
     * @param nodeEnum   节点枚举
     * @return 节点索引
     */
    public int getNodeIndexByActId(long activityId, NodeTabMapEnum nodeEnum) {
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        // The activity is first loaded with its assessment node data. The index of the enum's node
        // id is then resolved within that activity.
        DynamicObject activity = assessActivityEntityService.queryActivityPAssessNode(activityId);
        return assessActivityEntityService.queryNodeIndexByActivityNodeId(activity, nodeEnum.getNodeId());
    }
}
