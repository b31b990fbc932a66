/*
 * Resets, returns and re-opens the evaluation objects of an assessment activity, and manages the
 * to-do handlers of their running flows. Handler changes become AssignHandlerParamDTO lists that
 * are passed to FlowHandlerBatchDomainService. Flow resets go through
 * FlowRuSecondDomainService.resetProcs with a mode string. After a reset or return, the private
 * helpers rewind each evaluation object's node fields and clear its scores. They then blank the
 * area and indicator scores, custom-area fields, scoring records or later node results that belong
 * to it. The helpers load rows, change them in memory and then save or delete them, so each query
 * must run before the save that depends on its ids.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;

/**
 * <p>Description: 评估对象管理领域服务</p>
 */
public class ActEvalObjManageDomainService {

    /**
     * Used only by resetEval, to log how many ids are sent to the flow reset and how many flows it
     * actually reset.
     */
    private final static Log LOG = LogFactory.getLog(ActEvalObjManageDomainService.class);
    /**
     * Every custom-area field that deleteCustomAreaAndRecord sets to null; the order of the list
     * has no effect because all ten are cleared.
     */
    private final static String[] CUSTOM_AREA_ALL_FIELDS = {"customfield1", "customfield2", "customfield3",
            "customfield5", "customfield6", "customfield7", "customfield8",
            "customfield4", "customfield9", "customfield10"};

    /**
     * 启动流程之后增加待办处理人
     *
     * @param dataEntities  待办数据集合
     * @param handlerInfo 待办处理人
     * @return List
     */
    public List<AssignHandlerVO> addHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, Map<String, List<Long>> handlerInfo) {
        // 1.收集待办所属角色
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(10);

        // One handler DTO is built per distinct role, so tasks that share a role collapse into one
        // request; for example, tasks with roles A, A and B give two DTOs.
        Set<Long> roleIds = dataEntities.stream()
                .map(task -> task.getDataEntity().getLong("flowrurole.id"))
                .collect(Collectors.toSet());

        // 添加待办处理人角色对应的评估对象
        Map<Long, Long> roleObjMap = new HashMap<>(16);
        // The stream is sequential, so the first task seen for each role decides that role's
        // evaluation object; later tasks with the same role are ignored, even if their flow
        // belongs to another object.
        dataEntities.stream().forEach(task -> {
            long roleId = task.getDataEntity().getLong("flowrurole.id");
            if (roleIds.contains(roleId) && !roleObjMap.containsKey(roleId)) {
                roleObjMap.put(roleId, task.getDataEntity().getLong("flowruproc.actevalobj"));
            }
        });

        // 2.遍历角色增加待办
        List<Long> handlers = handlerInfo.get("handlers");
        // Every DTO gets the same handler list from the "handlers" key; if that key is absent,
        // null is passed on for every role.
        for (Long roleId : roleIds) {
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            dto.setRoleId(roleId);
            dto.setHandlerIds(handlers);
            dto.setActevaObj(roleObjMap.get(roleId));
            // This method sends handle type 0, while deleteHandlerAfterStartProcess sends 2 to the
            // same batch service.
            dto.setHandType((short) 0);
            handlerParamDTOs.add(dto);
        }

        // The batch service does the actual assignment, and its result list is returned unchanged.
        return new FlowHandlerBatchDomainService().addHandlerAfterStartProcess(handlerParamDTOs);
    }

    /**
     * 根据节点id获取对应的流程任务的节点顺序
     *
     * @param nodeId 流程任务的节点id
     * @return Integer
     */
    public Integer getIndexByNodeId(Long nodeId) {
        // Pure delegation: the node order comes from FlowRuProcDomainService for the given running
        // node id.
        return new FlowRuProcDomainService().getIndexByRUNodeId(nodeId);
    }

    /**
     * 删除待办操作
     *
     * @param dataEntities 待办数据集合
     * @param workFlowType 流程类型
     * @return List
     */
    public List<AssignHandlerVO> deleteHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, String workFlowType) {
        // 1.按待办构建删除参数
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(10);

        // 待办ID与流程所属评估对象、待办所属角色的关系Map
        Map<Long, Long> taskObjMap = dataEntities.stream().collect(Collectors
                .toMap(task -> task.getDataEntity().getLong("id"),
                        task -> task.getDataEntity().getLong("flowruproc.actevalobj"), (v1, v2) -> v2));
        Map<Long, Long> taskRoleMap = dataEntities.stream().collect(Collectors
                .toMap(task -> task.getDataEntity().getLong("id"),
                        task -> task.getDataEntity().getLong("flowrurole.id"), (v1, v2) -> v2));

        // Unlike the add path, one DTO is built per task rather than per role. Each DTO carries
        // its own task id plus the flow type the caller passed; both lookup maps keep the last
        // value when a task id repeats.
        for (ExtendedDataEntity task : dataEntities) {
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            long taskId = task.getDataEntity().getLong("id");
            dto.setRoleId(taskRoleMap.get(taskId));
            dto.setTaskId(taskId);
            dto.setActevaObj(taskObjMap.get(taskId));
            dto.setHandType((short) 2);
            dto.setWorkFlowType(workFlowType);
            handlerParamDTOs.add(dto);
        }
        return new FlowHandlerBatchDomainService().deleteHandlerAfterStartProcess(handlerParamDTOs);
    }

    /**
     * 增加评估人
     *
     * @param addList 增加评估人参数
     */
    public List<AssignHandlerVO> addEvalPerson(List<AssignHandlerParamDTO> addList) {
        // Caller-built DTOs are forwarded as they are, so the caller must set role, handlers,
        // object and handle type itself.
        return new FlowHandlerBatchDomainService().addHandlerAfterStartProcess(addList);
    }

    /**
     * 重置评估
     *
     * @param objIds 重置的对象id集合
     */
    public Map<Long, String> resetEval(List<Long> objIds) {
        LOG.info("resetProcs start : {}", objIds.size());
        // The flow reset decides which objects are actually reset. Its ruProcIdMap maps each reset
        // evaluation object id to the flow instance id that resetActObjs stores in evalflowins.
        FlowValidateResultBo flowValidateResultBo = new FlowRuSecondDomainService().resetProcs(objIds, "2");
        // 重置/退回评估保存的评估对象信息
        Map<Long, Long> ruProcIdMap = flowValidateResultBo.getRuProcIdMap();
        LOG.info("resetProcs end : {}", ruProcIdMap.size());
        // Only objects whose flow was reset get their fields rewound and their scores, custom
        // areas and records cleared; if none were reset, nothing is touched and only the
        // validation map is returned.
        if (!ruProcIdMap.isEmpty()) {
            resetActObjs(ruProcIdMap.keySet().toArray(), ruProcIdMap);
            // 删除评估结果数据
            deleteIndicatorScore(new ArrayList<>(ruProcIdMap.keySet()));
            // Unlike returnEval, a reset clears custom areas and scoring records but leaves node
            // results in place.
            deleteCustomAreaAndRecord(new ArrayList<>(ruProcIdMap.keySet()));
        }
        // The validation map from the same flow call is handed back to the caller as it is.
        return flowValidateResultBo.getValidateMap();

    }

    /**
     * 退回评估
     *
     * @param objIds 退回的对象id集合
     */
    public void returnEval(List<Long> objIds) {
        // An empty map sends every object down the return branch of resetActObjs, which puts it on
        // the evaluating node instead of the previous node. After the score clean-up, node results
        // are deleted rather than custom areas.
        resetActObjs(objIds.toArray(), new HashMap<>(16));
        // 删除评估结果数据
        deleteIndicatorScore(objIds);
        // 删除节点结果
        deleteSont(objIds);
    }

    /**
     * Precondition: objIds is non-empty and all objects share one activity and node index, because
     * both are read from objects[0] only. With a non-empty ruProcIdMap (reset), each object moves
     * back to the node before its index. With an empty map (return), it is set to the evaluating
     * node at the current index. In both cases status and every score field are cleared and the
     * modifier is stamped.
     */
    private void resetActObjs(Object[] objIds, Map<Long, Long> ruProcIdMap) {
        DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryAllFieldsByPkValues(objIds);
        long activityId = objects[0].getLong("activity.id");
        int nodeindex = objects[0].getInt("nodeindex");
        // An index of 0 is replaced by the index of the activity's EVAL_PROCESS node, and the
        // previous-node lookup below works from that index.
        if (nodeindex == 0) {
            nodeindex = this.getNodeIndexByActId(activityId, NodeTabMapEnum.EVAL_PROCESS);
        }
        // 上个节点的id
        long lastNodeId = this.getNodeIdByActIdAndIndex(activityId, nodeindex - 1);
        // The status is taken from the previous node before the override below, so it still
        // reflects that node even when lastNodeId is later forced to 0.
        AssessNodeStatusEnum nodeStatusEnum = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId);
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        boolean hasIndicatorNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR);
        boolean hasEvalNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.EVALUATE_PERF);
        // 有评估节点 无设置指标节点 退回到评估环节 评估对象状态为已加入
        if (!hasIndicatorNode && hasEvalNode) {
            // Example: with no set-indicator node but an evaluate node, lastNodeId becomes 0 and
            // nodeindex becomes 1. A reset then writes assessnode 0 and nodeindex 0, and a return
            // writes nodeindex 1.
            lastNodeId = 0;
            nodeindex = 1;
        }
        for (DynamicObject obj : objects) {
            if (!ruProcIdMap.isEmpty()) {
                // getPkValue is cast to Long to match the map keys; an object that is missing from
                // the map gets a null flow instance.
                Long flowInsId = ruProcIdMap.get((Long) obj.getPkValue());
                obj.set("evalflowins", flowInsId);
                obj.set("assessnode", lastNodeId);
                obj.set("nodestatus", nodeStatusEnum.getStatus());
                // Example: a stored nodeindex of 3 takes lastNodeId from index 2 and saves
                // nodeindex 2, one step back.
                obj.set("nodeindex", nodeindex - 1);
            } else {
                obj.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
                obj.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
                obj.set("nodeindex", nodeindex);
            }
            // This in-progress status is written first and then overwritten below for the joined
            // case, so the two statements must keep this order.
            obj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            // 退回到已加入评估对象状态为已加入
            if (!ruProcIdMap.isEmpty() && !hasIndicatorNode && hasEvalNode) {
                // Only resets fall back to joined. A return keeps the in-progress status even in
                // an activity without a set-indicator node.
                obj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
                obj.set("nodestatus", ""); // 当为已加入的时候， nodestatus 状态为空即可
            }
            // Completion type and completion time are cleared, so the object no longer carries a
            // finish state.
            obj.set("evalfinishtype", null);
            obj.set("completetime", null);
            // 清空分数相关字段
            obj.set(AssessScoreAbbrEnum.ATCS.getCode(), null);
            obj.set(AssessScoreAbbrEnum.ATCL.getCode(), null);
            obj.set(AssessScoreAbbrEnum.SOAT.getCode(), null);
            obj.set(AssessScoreAbbrEnum.LEVELOAT.getCode(), null);
            obj.set("soatsource", null);
            obj.set(AssessScoreAbbrEnum.SOAC.getCode(), null);
            obj.set(AssessScoreAbbrEnum.LOAC.getCode(), null);
            obj.set(AssessScoreAbbrEnum.SOP.getCode(), null);
            obj.set(AssessScoreAbbrEnum.LOP.getCode(), null);
            obj.set("sopsource", null);
            obj.set(AssessScoreAbbrEnum.FSOP.getCode(), null);
            obj.set(AssessScoreAbbrEnum.FLOP.getCode(), null);
            obj.set("fsopsource", null);
            // modifier and modifytime record the current user and time for every object in the
            // batch.
            obj.set("modifier", UserServiceHelper.getCurrentUserId());
            obj.set("modifytime", new Date());
        }
        // All objects, whichever branch they took, are written back in a single save after the
        // loop.
        new ActivityEvaluationObjectEntityService().save(objects);
    }


    /**
     * 重置/退回  删除 指标评估结果
     *
     * @param actObjIds 评估对象ID列表
     */
    private void deleteIndicatorScore(List<Long> actObjIds) {
        // 附加子域评估要素 SOZ 设为null
        DynamicObject[] addSubAreas = new ObjAddSubAreaInsEntityService().querySozByActObjId(actObjIds);
        // Additional sub-area instances lose both SOZ and CSOZ. These same rows supply the ids for
        // the indicator query further down, so this query has to stay ahead of it.
        Arrays.stream(addSubAreas).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOZ.getCode(), null);
            // CSOZ 同样设为null
            dy.set(AssessScoreAbbrEnum.CSOZ.getCode(), null);
        });
        new ObjAddSubAreaInsEntityService().save(addSubAreas);

        // 公共领域 SOZ=null 加权属性SOI=null  IECS=null   IES=null
        DynamicObject[] genAreas = new ObjGenAreaInsEntityService().querySozByActObjId(actObjIds);
        // 公共领域 SOZ=null
        Arrays.stream(genAreas).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOZ.getCode(), null);
            // CSOZ 同样设为null
            dy.set(AssessScoreAbbrEnum.CSOZ.getCode(), null);
        });
        // General area instances are cleared the same way and saved before their indicator rows
        // are touched.
        new ObjGenAreaInsEntityService().save(genAreas);

        // 加权属  SOI=null   IECS=null  IES=null
        List<Long> areaInsId = Arrays.stream(genAreas).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // The indicator query is driven by the area-instance ids collected just above, not by
        // evaluation object ids; an empty genAreas array yields an empty id list.
        DynamicObject[] genInds = new ObjGenAreaIndicatorEntityService().queryScoreByActObjId(areaInsId);
        Arrays.stream(genInds).forEach(dy -> {
            // Each general indicator row loses SOI, IECS and IES.
            dy.set(AssessScoreAbbrEnum.SOI.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IECS.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IES.getCode(), null);
        });

        new ObjGenAreaIndicatorEntityService().save(genInds);

        // 附加子域 加权属性  SOI=null   IECS=null  IES=null
        List<Long> addSubAreaInsId = Arrays.stream(addSubAreas).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // Reuses the sub-area rows loaded at the start of the method to find their indicator rows,
        // which get the same three score fields cleared.
        DynamicObject[] addSubInd = new ObjAddSubAreaIndicatorEntityService().queryScoreByActObjId(addSubAreaInsId);
        Arrays.stream(addSubInd).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOI.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IECS.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IES.getCode(), null);
        });
        new ObjAddSubAreaIndicatorEntityService().save(addSubInd);


    }

    /**
     * 删除自定义域及评估记录
     *
     * @param actObjIds 评估对象ID列表
     */
    private void deleteCustomAreaAndRecord(List<Long> actObjIds) {
        // 查询系统配置的重置流程是否删除非预置实例
        PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
        // The parameter controls only the custom-area step. A value of "1" skips it, and any other
        // value, including null, clears all custom fields. Scoring records are deleted either way.
        String resetParam = perfParamConfAppService.getPerfCustomerParamConfig("RESET_WORKFLOW_NOTREPREINS");
        //  删除自定义域
        if (!"1".equals(resetParam)) {
            // Each custom-area instance of the objects has all ten CUSTOM_AREA_ALL_FIELDS set to
            // null and is then saved, so the rows remain but their values are gone.
            DynamicObject[] customInds = new ObjCustomAreaInsEntityService().queryByActObjId(actObjIds);
            Arrays.stream(customInds).forEach(
                    custom -> Arrays.stream(CUSTOM_AREA_ALL_FIELDS).forEach(field -> custom.set(field, null))
            );
            new ObjCustomAreaInsEntityService().save(customInds);
        }
        // 删除评估对象打分记录
        QFilter objFilter = new QFilter("actevalobj", "in", actObjIds);
        // The two filters limit deletion to the given objects' rows on the EVAL_PROCESS node, so
        // records from other nodes survive.
        QFilter nodeFilter = new QFilter("assessnode", "in", NodeTabMapEnum.EVAL_PROCESS.getNodeId());
        new ActivityObjRecordEntityService().deleteByFilter(new QFilter[]{objFilter, nodeFilter});
        // The same filter pair is applied to a second record entity, so both record tables are
        // cleared for the same objects and node.
        new ObjsetscorerecordEntityService().deleteByFilter(new QFilter[]{objFilter, nodeFilter});
    }

    /**
     * 删除节点结果
     */
    private void deleteSont(List<Long> objIds) {
        //1.根据指标评估对象ID查询评估对象
        DynamicObject[] actEvalobjs = new ActivityEvaluationObjectEntityService().queryActEvalObjByIds(objIds);
        //2.得到评估对象中流程任务对应的当前节点
        Map<Long, Long> flowRuNodeMap = Arrays.stream(actEvalobjs).
                collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("evalflowins.currentnode.id"), (v1, v2) -> v2));

        // Node results are deleted when their node order is not before the object's current node
        // order. The current node ids collected here are loaded below to read each node's order.
        List<Long> currentNodeIds = Arrays.stream(actEvalobjs).map(obj -> obj.getLong("evalflowins.currentnode.id")).collect(Collectors.toList());
        //3.根据当前节点数据，查询节点实例获取节点顺序
        DynamicObject[] currentNodes = new FlowRuNodeEntityService().loadRuNodeByIds(currentNodeIds);
        Map<Long, DynamicObject> currentNodeMap = Arrays.stream(currentNodes).
                collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));

        //评估对象ID与当前节点顺序的Map
        Map<Long, Integer> currentNodeIndexMap = new HashMap<>(16);
        // currentNodeIndexMap maps evaluation object id to the order of its current node, and an
        // object whose current node was not loaded gets no entry. Example: object 10 at node 77
        // with order 2 gives 10 → 2.
        for (Map.Entry<Long, Long> entry : flowRuNodeMap.entrySet()) {
            DynamicObject currentNode = currentNodeMap.get(entry.getValue());
            if (!ObjectUtils.isEmpty(currentNode)) {
                currentNodeIndexMap.put(entry.getKey(), currentNode.getInt("index"));
            }
        }

        //4.根据指标评估对象查询附加子节点结果表
        DynamicObject[] addSubSon = new ObjAddSubNodeResEntityService().querySonByActObjId(objIds);
        List<Long> addSubSonIds = new ArrayList<>(10);
        // A result is deleted when its node order is at or after the object's current order; with
        // current order 2, results at orders 1, 2 and 3 leave only order 1. The Integer is
        // unboxed, so each row's object must have an entry in the map.
        Arrays.stream(addSubSon).forEach(dy -> {
            Long dyId = dy.getLong("actevalobj.id");
            int dyNodeIndex = dy.getInt("flowrunode.index");
            int nodeIndex = currentNodeIndexMap.get(dyId);
            //5.节点结果对应的节点顺序不小于评估对象当前节点的节点顺序则删除
            if (dyNodeIndex >= nodeIndex) {
                Long id = dy.getLong("id");
                addSubSonIds.add(id);
            }
        });
        Long[] addDelIds = new Long[addSubSonIds.size()];
        // Deletion is by primary key, so only the rows chosen above are removed.
        new ObjAddSubNodeResEntityService().delete(addSubSonIds.toArray(addDelIds));


        //6.根据指标评估对象查询被评单位节点结果表
        DynamicObject[] genSon = new ObjGenNodeResEntityService().querySonByActObjId(objIds);
        List<Long> genSonIds = new ArrayList<>(10);
        // General-area node results follow the same rule and use the same current-order map as the
        // sub-area results.
        Arrays.stream(genSon).forEach(dy -> {
            Long dyId = dy.getLong("actevalobj.id");
            int dyNodeIndex = dy.getInt("flowrunode.index");
            int nodeIndex = currentNodeIndexMap.get(dyId);
            //7.节点结果对应的节点顺序不小于评估对象当前节点的节点顺序则删除
            if (dyNodeIndex >= nodeIndex) {
                Long id = dy.getLong("id");
                genSonIds.add(id);
            }
        });
        Long[] genDelIds = new Long[genSonIds.size()];
        new ObjGenNodeResEntityService().delete(genSonIds.toArray(genDelIds));


        //8.根据指标评估对象查询节点结果表
        DynamicObject[] sontObj = new ObjNodeResEntityService().querySontByActObjId(objIds);
        // Plain node results hold only a node id, so their nodes are loaded separately to read
        // each node's order.
        List<Long> flowruNodeIds = Arrays.stream(sontObj).map(obj -> obj.getLong("flowrunode")).collect(Collectors.toList());
        DynamicObject[] sontFlowRuNodes = new FlowRuNodeEntityService().queryByRuNodeIds(flowruNodeIds);
        Map<Long, DynamicObject> sontFlowRunodeMap = Arrays.stream(sontFlowRuNodes).
                collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        List<Long> sontObjIds = new ArrayList<>(10);
        Arrays.stream(sontObj).forEach(dy -> {
            Long dyId = dy.getLong("actevalobj");
            Long dyNodeId = dy.getLong("flowrunode");
            // Results whose node cannot be loaded are skipped, so they are kept rather than
            // deleted.
            DynamicObject flowRuNode = sontFlowRunodeMap.get(dyNodeId);
            //9.节点结果对应的节点顺序不小于评估对象当前节点的节点顺序则删除
            if (!ObjectUtils.isEmpty(flowRuNode)) {
                // Same comparison as above, but the order comes from the separately loaded node.
                int nodeIndex = currentNodeIndexMap.get(dyId);
                int dyNodeIndex = flowRuNode.getInt("index");
                if (dyNodeIndex >= nodeIndex) {
                    Long id = dy.getLong("id");
                    sontObjIds.add(id);
                }
            }
        });
        Long[] sontDelIds = new Long[sontObjIds.size()];
        new ObjNodeResEntityService().delete(sontObjIds.toArray(sontDelIds));
        //10.将评估对象的评估节点的节点状态置为评估中
        DynamicObject[] records = new ActivityObjRecordEntityService().queryActRecordByObjIdsAndNodeId(objIds, NodeTabMapEnum.EVAL_PROCESS.getNodeId());
        // Only records on the EVAL_PROCESS node are reopened, which matches the evaluating node
        // that resetActObjs assigns on a return.
        Arrays.stream(records).forEach(dy -> dy.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus()));
        new ActivityObjRecordEntityService().save(records);
    }


    /**
     * 清空部分数据
     *
     * @param actEvalObjIdMap 评估对象ID分组
     */
    public FlowValidateResultBo resetFormulate(Map<Boolean, List<Long>> actEvalObjIdMap) {
        // The flow reset with mode "1" receives the grouped map, while the editable update below
        // runs on every id of both groups, regardless of what the reset reports.
        FlowValidateResultBo resultBo = new FlowRuSecondDomainService().resetProcs(actEvalObjIdMap, "1");
        List<Long> actEvalObjIdList = new ArrayList<>(10);
        // Groups are flattened in the map's iteration order. Null or empty lists are skipped, and
        // an id present in both groups is added twice.
        for (Map.Entry<Boolean, List<Long>> entry : actEvalObjIdMap.entrySet()) {
            if (!CollectionUtils.isEmpty(entry.getValue())) {
                actEvalObjIdList.addAll(entry.getValue());
            }
        }
        // 重置引导流程后，处理评估对象下所属指标编辑属性为是
        dealIndicatorEditprop(actEvalObjIdList);
        // Only the flow result is returned; the editable update has no effect on it.
        return resultBo;
    }

    /**
     * 重置引导流程后，处理评估对象下所属指标编辑属性为是
     *
     * @param actEvalObjIdList 评估对象ID列表
     */
    protected void dealIndicatorEditprop(List<Long> actEvalObjIdList) {
        //公共领域实例实体
        ObjGenAreaInsEntityService objGenAreaInsEntityService = new ObjGenAreaInsEntityService();
        //公共指标领域实例源数据
        DynamicObject[] genAreaInsDyns = objGenAreaInsEntityService.queryObjGenareaInsByActObjIds(actEvalObjIdList);

        // An indicator row of a general area instance becomes editable when it is linked to a flow
        // node (id not 0) and its ispreinstall value is not "1"; other rows keep their current
        // flag. Instances are saved only when at least one was found.
        if(null != genAreaInsDyns && genAreaInsDyns.length >0){
            for(DynamicObject genAreaIns : genAreaInsDyns){
                //公共领域实例:指标集合
                DynamicObjectCollection objGenAreaIndColl = genAreaIns.getDynamicObjectCollection("entryentity");

                if(null != objGenAreaIndColl && objGenAreaIndColl.size() > 0){

                    for(DynamicObject objGenAreaInd : objGenAreaIndColl){
                        Long flowrunode = objGenAreaInd.getLong("flowrutask.flowrunode.id");

                        //指标流程与实际指标有关联信息,并且不是库中指标
                        if(0 != flowrunode && !objGenAreaInd.getString("ispreinstall").equals("1")){
                            objGenAreaInd.set("iseditable","1");
                        }
                    }
                }
            }
            // The whole instance array is saved at once, including instances whose entries were
            // not changed.
            objGenAreaInsEntityService.save(genAreaInsDyns);
        }




        //附加领域实例实体
        ObjAddSubAreaInsEntityService objAddSubAreaInsEntityService = new ObjAddSubAreaInsEntityService();
        //附加指标领域实例源数据
        DynamicObject[] addSubAreaInsDyns = objAddSubAreaInsEntityService.queryAddSubAreaInsByActObjIds(actEvalObjIdList);

        // The same rule is applied to additional sub-area instances and their entryentity rows,
        // with a separate query and save.
        if(null != addSubAreaInsDyns && addSubAreaInsDyns.length >0){
            for(DynamicObject addSubAreaIns : addSubAreaInsDyns){
                //附加领域实例:指标集合
                DynamicObjectCollection objAddSubAreaIndColl = addSubAreaIns.getDynamicObjectCollection("entryentity");

                if(null != objAddSubAreaIndColl && objAddSubAreaIndColl.size() > 0){

                    for(DynamicObject objAddSubAareaInd : objAddSubAreaIndColl){
                        Long flowrunode = objAddSubAareaInd.getLong("flowrutask.flowrunode.id");

                        //指标流程与实际指标有关联信息,并且不是库中指标
                        if(0 != flowrunode && !objAddSubAareaInd.getString("ispreinstall").equals("1")){
                            objAddSubAareaInd.set("iseditable","1");
                        }
                    }
                }
            }
            objAddSubAreaInsEntityService.save(addSubAreaInsDyns);
        }




    }


    /**
     * 清空部分数据结果 面谈
     *
     * @param actEvalObjIdMap 评估对象ID分组
     */
    public FlowValidateResultBo resetInterviewPro(Map<Boolean, List<Long>> actEvalObjIdMap) {
        // Only the flow reset with mode "3" is done here; this method clears no object fields or
        // scores.
        return new FlowRuSecondDomainService().resetProcs(actEvalObjIdMap, "3");
    }

    /**
     * 部分完成清空数据，处理
     *
     * @param objIds 评估对象ID列表
     */
    public void dealWithAfterResetFormulate(List<Long> objIds) {
        // The loaded objects only decide whether to continue.
        DynamicObject[] evalObjArr = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(objIds);
        // With no evaluation objects found, the method returns without deleting anything;
        // otherwise the deletion is keyed by the ids passed in.
        if (ObjectUtils.isEmpty(evalObjArr)) {
            return;
        }
        //删除交叉考核数据
        this.deleteCrossConfNImportScoreByFilter(objIds);

    }


}
