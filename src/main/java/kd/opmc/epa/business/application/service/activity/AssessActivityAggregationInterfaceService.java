/*
 * Resets or rolls back a batch of evaluation objects that belong to one assessment activity, and
 * gathers every per-object outcome into a single EvalBatchBackResult. evalObjResetAndRollBack
 * first prunes the request list through validate, which runs an assessment-node check and then a
 * workflow check. It then groups the surviving requests by requested business type for rollback,
 * and the loaded objects by their current assessnode for reset, and runs domain validations that
 * drop more objects. Next it walks the reset groups from the highest node key down, rolling back
 * and then resetting at each node that is enabled in the activity's performance workflow. Objects
 * at disabled nodes, and objects reset without error, are passed down to the nearest lower key,
 * while ids whose reset failed are collected in a set that later rollbacks skip.
 */
package kd.opmc.epa.business.application.service.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackInfoResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackTaskDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalObjResetAndRollBackReqVO;
import kd.opmc.epa.business.domain.evalback.service.ActEvalObjBackDomainService;
import kd.opmc.epa.business.domain.evalback.service.ActEvalObjConfirmBackDomainService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorObjDomainService;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;
import kd.opmc.epa.business.utils.ResetEvalUtil;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;

public class AssessActivityAggregationInterfaceService {
    /**
     * Static helper bound to the epa_actevalobj entity. It is used only to batch-load evaluation
     * objects by id, after the rollback validations have pruned the request map.
     */
    private static final HRBaseServiceHelper evalObjService = new HRBaseServiceHelper("epa_actevalobj");
    private static Log LOGGER = LogFactory.getLog(AssessActivityAggregationInterfaceService.class);

    /**
     * 评估对象重置回退接口
     */
    public EvalBatchBackResult evalObjResetAndRollBack(List<EvalObjResetAndRollBackReqVO> objs) {
        // Single aggregate result. Every validation, rollback and reset step appends its failures,
        // and rollback also appends its successes; the object is returned as is. validate removes
        // rejected requests from objs through its iterator, so the caller's list must be
        // modifiable and shrinks during this call.
        EvalBatchBackResult evalBatchBackResultOfAll = new EvalBatchBackResult();
        //0.batchBackType -校验
        validate(objs, evalBatchBackResultOfAll);
        //1.校验参数
        //判空
        if (objs == null || objs.size() < 1) {
            // Reached when the request was empty or when validate removed every entry. The result
            // then carries only the failures recorded by validation.
            return evalBatchBackResultOfAll;
        }
        //处理当前活动开启了哪些节点
        Set<Long> nodeSet = getActivityNodeIdSet(objs);
        //回退 按评估对象不同类型区分
        Map<Long, Set<EvalBatchBackDto>> evalObjRollBackMapByType = new HashMap<>(16);
        //评估对象id-评估对象DTO
        Map<Long, EvalBatchBackDto> evalBatchBackDtoMap = new HashMap<>(objs.size());
        //重置 按评估对象不同节点所属环节区分（按节点id倒序）
        TreeMap<Long, List<EvalBatchBackDto>> evalObjResetMapByType = new TreeMap<>(new Comparator<Long>() {
            @Override
            public int compare(Long o1, Long o2) {
                // Orders keys from largest to smallest, so the main loop visits later nodes first.
                // In this order ceilingKey(k) returns the largest key that is not above k; for
                // example, with keys 6, 5 and 1, ceilingKey(4) is 1.
                return (int) (o2 - o1);
            }
        });
        // Preloads an empty list for each of the five node constants. Every bucket used below,
        // including the literal 4 and lastNodeId, must be one of these keys, because the code
        // calls get(...).add on it directly.
        evalObjResetMapByType.put(PassNodeConstants.SET_INDICATOR, new ArrayList<>(10));
        evalObjResetMapByType.put(PassNodeConstants.EVALUATE_PERF, new ArrayList<>(10));
        evalObjResetMapByType.put(PassNodeConstants.SUMMARY_PERFORMANCE, new ArrayList<>(10));
        evalObjResetMapByType.put(PassNodeConstants.CARLIBRATE_PERFORMANCE, new ArrayList<>(10));
        evalObjResetMapByType.put(PassNodeConstants.CONFIRM_PERFRESULT, new ArrayList<>(10));

        // Indexes each request by evaluation-object id, and a later request for the same id
        // replaces the earlier one in that map. The same DTO instances are also grouped by
        // requested business type. Because both structures share these instances, later removals
        // from sets and lists match on them.
        for (EvalObjResetAndRollBackReqVO obj : objs) {
            evalBatchBackDtoMap.put(obj.getEvalBatchBackDto().getEvalObjId(), obj.getEvalBatchBackDto());
            //回退
            if (!evalObjRollBackMapByType.containsKey(obj.getBusinessType())) {
                evalObjRollBackMapByType.put(obj.getBusinessType(), new HashSet<>(10));
            }
            evalObjRollBackMapByType.get(obj.getBusinessType()).add(obj.getEvalBatchBackDto());
        }
        //2.回退校验
        validateEvalObj(evalObjRollBackMapByType, evalBatchBackResultOfAll, evalBatchBackDtoMap);
        //评估对象数组
        DynamicObject[] evalObjs = evalObjService.loadDynamicObjectArray(evalBatchBackDtoMap.keySet().toArray());
        //当前活动最后一个环节ID
        Long activityId = objs.get(0).getEvalBatchBackDto().getActivityId();
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        Long lastNodeId = assessActivityEntityService.queryLastNodeIdByActivityId(activityId);

        // Buckets each loaded object by its current assessnode id. The indicator node and node 4
        // use the object's own node id as the key, and the confirm, summary and calibration nodes
        // use their constants. Any other node falls into the activity's last node, which must be a
        // preloaded key.
        for (DynamicObject evalObj : evalObjs) {
            //3.重置 按评估对象当前所属节点归类
            if (evalObj.getLong("assessnode.id") == PassNodeConstants.SET_INDICATOR ||
                    evalObj.getLong("assessnode.id") == 4L) {
                evalObjResetMapByType.get(evalObj.getLong("assessnode.id"))
                        .add(evalBatchBackDtoMap.get(evalObj.getLong("id")));
            } else if (evalObj.getLong("assessnode.id") == PassNodeConstants.CONFIRM_PERFRESULT) {
                //绩效结果确定-> 已发布绩效结果
                evalObjResetMapByType.get(PassNodeConstants.CONFIRM_PERFRESULT)
                        .add(evalBatchBackDtoMap.get(evalObj.getLong("id")));
            } else if (evalObj.getLong("assessnode.id") == PassNodeConstants.SUMMARY_PERFORMANCE) {
                //绩效汇总-> 绩效汇总
                evalObjResetMapByType.get(PassNodeConstants.SUMMARY_PERFORMANCE)
                        .add(evalBatchBackDtoMap.get(evalObj.getLong("id")));
            } else if (evalObj.getLong("assessnode.id") == PassNodeConstants.CARLIBRATE_PERFORMANCE) {
                //校准-> 绩效校准
                evalObjResetMapByType.get(PassNodeConstants.CARLIBRATE_PERFORMANCE)
                        .add(evalBatchBackDtoMap.get(evalObj.getLong("id")));
            } else {
                //其他节点归入活动最后一个环节
                evalObjResetMapByType.get(lastNodeId).add(evalBatchBackDtoMap.get(evalObj.getLong("id")));
            }
        }

        // Ids whose reset failed at a higher node. processResetResult adds to this set, and
        // processRollBack drops these ids before rolling back at lower nodes.
        Set<Long> failEvalObjSet = new HashSet<>(16);
        Set<Long> longs = evalObjResetMapByType.keySet();
        // Snapshot of the keys in descending order, so the loop goes from the last node toward the
        // first.
        List<Long> ids = new ArrayList<Long>(longs.size());
        for (Long id : longs) {
            ids.add(id);
        }
        // Rollback runs before reset for the same node, because processRollBackResult removes
        // rolled-back objects from that node's reset list. processReset then handles only the
        // objects that are left.
        for (Long businessType : ids) {
            // A node that is not enabled in the activity's workflow is neither rolled back nor
            // reset; its reset list is appended to the nearest lower key, and those objects are
            // handled there. When getActivityNodeIdSet returns an empty set, every list is just
            // passed down and nothing is processed.
            if (!nodeSet.contains(businessType)) {
                // In the descending map this yields the largest key that is at most businessType -
                // 1. For example, with keys 6, 5, 4 and 1, businessType 4 yields 1. businessType 1
                // yields null, so objects at the lowest disabled node stay unprocessed.
                Long preLevel = evalObjResetMapByType.ceilingKey(businessType - 1);//目标节点的上级最近节点
                if (preLevel == null) {
                    continue;
                }
                evalObjResetMapByType.get(preLevel).addAll(evalObjResetMapByType.get(businessType));
                continue;
            }
            //4.回退
            processRollBack(businessType, evalObjResetMapByType, evalObjRollBackMapByType, evalBatchBackResultOfAll,
                    failEvalObjSet);
            //5.重置 按节点进行重置
            processReset(businessType, evalObjResetMapByType, evalBatchBackResultOfAll, failEvalObjSet);

        }
        // The totals hold validation failures, rollback successes and failures, and reset
        // failures. Successful resets are not counted in this result.
        return evalBatchBackResultOfAll;
    }

    /**
     * Builds an evaluation-object id → entity map for the ids in the request, skipping null
     * requests and requests without a DTO. An empty request list returns an empty map without
     * running a query.
     */
    private Map<Long, DynamicObject> queryEvalObjIdEvalObjMap(List<EvalObjResetAndRollBackReqVO> evalObjResetAndRollBackReqVOList) {
        Map<Long, DynamicObject> evalObjIdEvalObjMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(evalObjResetAndRollBackReqVOList)) {
            // 评估对象id list
            List<Long> evalObjIdList = new ArrayList<>(10);
            for (EvalObjResetAndRollBackReqVO evalObjResetAndRollBackReqVO : evalObjResetAndRollBackReqVOList) {
                if (evalObjResetAndRollBackReqVO == null || evalObjResetAndRollBackReqVO.getEvalBatchBackDto() == null) {
                    // 跳过空对象
                    continue;
                }
                Long evalObjId = evalObjResetAndRollBackReqVO.getEvalBatchBackDto().getEvalObjId();
                evalObjIdList.add(evalObjId);
            }
            // 批量查询评估对象实体
            evalObjIdEvalObjMap = new ActivityEvaluationObjectDomainService().queryEvalObjById(evalObjIdList);
        }
        return evalObjIdEvalObjMap;
    }

    /**
     * The node check runs first because validatePassNode both removes failing requests and fills
     * samePassNodeEvalObjIdSet. That set limits the workflow check to requests that are still at
     * their target node. The entity map is queried once here and shared by both checks, so both
     * compare against the same snapshot.
     */
    private void validate(List<EvalObjResetAndRollBackReqVO> evalObjResetAndRollBackReqVOList,
                          EvalBatchBackResult evalBatchBackResultOfAll) {
        // An empty request leaves the result untouched, and the caller returns right after.
        if (!CollectionUtils.isNotEmpty(evalObjResetAndRollBackReqVOList)) {
            // 评估对象重置回退参数列表为空，直接返回，无需后续校验
            return;
        }
        // 评估对象id - 评估对象map
        Map<Long, DynamicObject> evalObjIdEvalObjMap = queryEvalObjIdEvalObjMap(evalObjResetAndRollBackReqVOList);
        // 同一个考核节点的评估对象列表，这些评估对象后续需要进行流程校验
        Set<Long> samePassNodeEvalObjIdSet = new HashSet<>(16);
        // 校验考核节点是否发生改变
        validatePassNode(evalObjResetAndRollBackReqVOList, evalObjIdEvalObjMap, samePassNodeEvalObjIdSet,
                evalBatchBackResultOfAll);
        // 校验考核流程是否改变
        validateFlowRuNodeAndFlowRuRole(evalObjResetAndRollBackReqVOList, evalObjIdEvalObjMap, samePassNodeEvalObjIdSet,
                evalBatchBackResultOfAll);
    }

    /**
     * 校验考核节点是否发生改变
     *
     * @param evalObjResetAndRollBackReqVOList
     * @param evalObjIdEvalObjMap
     * @param samePassNodeEvalObjIdSet
     * @param evalBatchBackResultOfAll
     */
    private void validatePassNode(List<EvalObjResetAndRollBackReqVO> evalObjResetAndRollBackReqVOList,
                                  Map<Long, DynamicObject> evalObjIdEvalObjMap,
                                  Set<Long> samePassNodeEvalObjIdSet,
                                  EvalBatchBackResult evalBatchBackResultOfAll) {
        if (!CollectionUtils.isNotEmpty(evalObjResetAndRollBackReqVOList)) {
            // 评估对象重置回退参数列表为空，直接返回，无需后续校验
            return;
        }
        // 评估对象id - 当前节点id map
        Map<Long, Long> evalObjIdCurrentPassNodeIdMap = new HashMap<>(16);
        // Records each loaded object's current assessnode id. A request whose object was not found
        // gets null here, passes the node check and skips the workflow check.
        for (Map.Entry<Long, DynamicObject> entry : evalObjIdEvalObjMap.entrySet()) {
            Long evalObjId = entry.getKey();
            DynamicObject evalObj = entry.getValue();
            // 存放评估对象当前考核节点id
            evalObjIdCurrentPassNodeIdMap.put(evalObjId, evalObj.getLong("assessnode.id"));
        }
        // 不满足条件的校验结果列表
        List<EvalBackInfoResult> failureBackInfoList = new ArrayList<>(10);
        // 遍历请求列表
        Iterator<EvalObjResetAndRollBackReqVO> iterator = evalObjResetAndRollBackReqVOList.iterator();
        // 前序配置页签对应的节点id set
        Set<Long> preSetPassNodeIdSet = Arrays.stream(NodeTabMapEnum.values())
                .map(nodeTabMapEnum -> nodeTabMapEnum.getNodeId())
                .collect(Collectors.toSet());
        // 需要进行流程校验（目标制定、评估过程）的考核节点id取值
        Set<Long> needFlowValidatePassNodeIdSet = new HashSet<>(16);
        // Only the target-formulation and evaluation-process tab nodes get the finer workflow
        // comparison in validateFlowRuNodeAndFlowRuRole.
        needFlowValidatePassNodeIdSet.add(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId());
        needFlowValidatePassNodeIdSet.add(NodeTabMapEnum.EVAL_PROCESS.getNodeId());

        // 遍历考核重置回退对象列表，校验考核节点是否发生改变
        while (iterator.hasNext()) {
            // A request is rejected only when its target node and the object's current node both
            // belong to NodeTabMapEnum and the target id is larger. For example, target 4 with
            // current 1 fails, while target 1 with current 4, or equal ids, pass.
            EvalObjResetAndRollBackReqVO vo = iterator.next();
            // 目标考核节点id
            Long targetPassNodeId = vo.getBusinessType();
            // A request without a DTO is skipped by this check and stays in the list.
            if (vo.getEvalBatchBackDto() == null) {
                continue;
            }
            EvalBatchBackDto evalBatchBackDto = vo.getEvalBatchBackDto();
            // 评估对象id
            Long evalObjId = evalBatchBackDto.getEvalObjId();
            // 当前考核节点id
            Long currentPassNodeId = evalObjIdCurrentPassNodeIdMap.get(evalObjId);
            // 若目标节点与当前节点均为前序配置页签节点，且目标节点id大于当前节点id，校验不通过
            if (targetPassNodeId != null && currentPassNodeId != null && preSetPassNodeIdSet.contains(targetPassNodeId)
                    && preSetPassNodeIdSet.contains(currentPassNodeId) && targetPassNodeId > currentPassNodeId) {
                // 不通过列表添加一条failureResult
                failureBackInfoList.add(new EvalBackInfoResult(evalObjId,
                        ResManager.loadKDString("该评估对象考核环节已发生改变，请重试。",
                                "AssessActivityAggregationInterfaceService_4", "opmc-epa-formplugin")));
                // 已经不通过，从请求列表移除，故无需加入同一节点的评估对象列表
                iterator.remove();
                continue;
            }
            // 若目标节点id等于当前节点id，且是需要流程校验的节点（目标制定、评估过程），收集这些数据进行后续流程校验
            if (Objects.equals(targetPassNodeId, currentPassNodeId)
                    && needFlowValidatePassNodeIdSet.contains(currentPassNodeId)) {
                // An object goes on to the workflow check only when its request names exactly its
                // current node, and that node is target formulation or evaluation process.
                samePassNodeEvalObjIdSet.add(evalObjId);
            }
        }
        // 将不通过记录和数量，加入到总体校验结果
        collectFailureResult(evalBatchBackResultOfAll, failureBackInfoList);
    }

    /**
     * 校验考核流程(流程节点和流程角色)是否改变
     *
     * @param evalObjResetAndRollBackReqVOList
     * @param samePassNodeEvalObjIdSet
     * @param evalBatchBackResultOfAll
     */
    private void validateFlowRuNodeAndFlowRuRole(List<EvalObjResetAndRollBackReqVO> evalObjResetAndRollBackReqVOList,
                                                 Map<Long, DynamicObject> evalObjIdEvalObjMap,
                                                 Set<Long> samePassNodeEvalObjIdSet,
                                                 EvalBatchBackResult evalBatchBackResultOfAll) {
        // Nothing is checked unless some request passed validatePassNode with its target equal to
        // its current flow-tab node. Everything is gathered in bulk before doFlowValidation runs:
        // the target process, node and role come from the request, the current process comes from
        // the entity, the current node from that process, plus node indices and running roles.
        // Each lookup is therefore one batch query, not one query per object.
        if (!CollectionUtils.isNotEmpty(evalObjResetAndRollBackReqVOList) ||
                !CollectionUtils.isNotEmpty(samePassNodeEvalObjIdSet)) {
            // 评估对象重置回退参数列表为空，或者无需进行流程校验的评估对象列表为空，直接返回，无需后续校验
            return;
        }

        /** 数据批量收集：目标流程实例的映射关系、目标流程实例任务实体 */
        // 评估对象id - 目标流程实例id map
        Map<Long, Long> evalObjIdTargetRuProcIdMap = new HashMap<>(16);
        // 评估对象id - 目标流程节点id map
        Map<Long, Long> evalObjIdTargetRuNodeIdMap = new HashMap<>(16);
        // 评估对象id - 目标流程任务对应流程角色 map
        Map<Long, DynamicObject> evalObjIdTargetRuRoleMap = new HashMap<>(16);
        // 评估对象id - 当前流程实例id map
        Map<Long, Long> evalObjIdCurrentRuProcIdMap = new HashMap<>(16);
        // 批量收集目标流程任务id，一次查完
        List<Long> allTargetRuTaskIdList = new ArrayList<>(10);
        // 收集各种映射关系
        collectTargetFlowInfo(evalObjResetAndRollBackReqVOList, samePassNodeEvalObjIdSet,
                evalObjIdEvalObjMap, evalObjIdTargetRuProcIdMap, evalObjIdTargetRuNodeIdMap,
                evalObjIdCurrentRuProcIdMap, allTargetRuTaskIdList);
        // 收集评估对象id - 目标流程角色 map
        buildTargetRuRoleMap(evalObjResetAndRollBackReqVOList, samePassNodeEvalObjIdSet, allTargetRuTaskIdList,
                evalObjIdTargetRuRoleMap);

        /** 数据批量收集：当前流程实例的映射关系、当前流程实例任务实体 */
        // 评估对象id - 当前流程节点id map（需要查询流程实例实体）
        Map<Long, Long> evalObjIdCurrentRuNodeIdMap = queryCurrentRuNodeMap(evalObjIdCurrentRuProcIdMap);
        // 流程节点id - 定义index map（需要查询流程节点实体）
        Map<Long, Integer> ruNodeIdIndexMap = queryRuNodeIndexMap(evalObjIdTargetRuNodeIdMap, evalObjIdCurrentRuNodeIdMap);
        // 评估对象id - 当前流程节点运行中的流程角色 map
        Map<Long, DynamicObject> evalObjIdCurrentRuRoleMap = queryCurrentRuRoleMap(evalObjIdCurrentRuNodeIdMap);

        // 一次性收集完上述所有数据，再统一执行校验
        List<EvalBackInfoResult> failureBackInfoList = doFlowValidation(evalObjResetAndRollBackReqVOList,
                samePassNodeEvalObjIdSet, evalObjIdTargetRuProcIdMap, evalObjIdCurrentRuProcIdMap,
                evalObjIdTargetRuNodeIdMap, evalObjIdCurrentRuNodeIdMap, ruNodeIdIndexMap,
                evalObjIdTargetRuRoleMap, evalObjIdCurrentRuRoleMap);
        // 将不通过记录和数量，加入到总体校验结果
        collectFailureResult(evalBatchBackResultOfAll, failureBackInfoList);
    }

    /**
     * 收集各种映射关系
     *
     * @param voList
     * @param samePassNodeEvalObjIdSet
     * @param evalObjIdEvalObjMap
     * @param targetRuProcIdMap
     * @param targetRuNodeIdMap
     * @param currentRuProcIdMap
     * @param allTargetRuTaskIdList
     */
    private void collectTargetFlowInfo(List<EvalObjResetAndRollBackReqVO> voList,
                                       Set<Long> samePassNodeEvalObjIdSet,
                                       Map<Long, DynamicObject> evalObjIdEvalObjMap,
                                       Map<Long, Long> targetRuProcIdMap,
                                       Map<Long, Long> targetRuNodeIdMap,
                                       Map<Long, Long> currentRuProcIdMap,
                                       List<Long> allTargetRuTaskIdList) {
        // Fills the caller's maps only for requests in samePassNodeEvalObjIdSet. Target process
        // and node ids come from the request DTO, and every task id is queued for one batch task
        // query. The current process id is read from the object's formulation or evaluation flow
        // instance, depending on the target tab node.
        for (EvalObjResetAndRollBackReqVO vo : voList) {
            // 考核回退dto
            EvalBatchBackDto dto = vo.getEvalBatchBackDto();
            if (dto == null || !samePassNodeEvalObjIdSet.contains(dto.getEvalObjId())) {
                continue;
            }
            Long evalObjId = dto.getEvalObjId();
            // 评估对象id - 目标流程实例id map
            targetRuProcIdMap.put(evalObjId, dto.getRuProcId());
            // 评估对象id - 目标流程节点id map
            targetRuNodeIdMap.put(evalObjId, dto.getRuNodeId());
            // 所有目标流程任务id列表
            List<EvalBackTaskDto> taskList = dto.getTaskList();
            // A missing or empty task list adds no ids, so buildTargetRuRoleMap leaves the object
            // without a target role.
            if (CollectionUtils.isNotEmpty(taskList)) {
                taskList.forEach(task -> {
                    allTargetRuTaskIdList.add(task.getTaskId());
                });
            }
            // 评估对象
            DynamicObject evalObj = evalObjIdEvalObjMap.get(evalObjId);
            // 目标考核节点id
            Long targetPassNodeId = vo.getBusinessType();
            // 若是目标制定页签，取评估对象的目标制定流程实例id；
            // 若是评估过程页签，取评估对象的评估流程实例id；
            if (Objects.equals(targetPassNodeId, NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()) && evalObj != null) {
                // No current process id is stored when the object entity is missing.
                // doFlowValidation then sees null and rejects the request once its target process
                // id is set and non-zero.
                currentRuProcIdMap.put(evalObjId, evalObj.getLong("formulateflowins.id"));
            } else if (Objects.equals(targetPassNodeId, NodeTabMapEnum.EVAL_PROCESS.getNodeId()) && evalObj != null) {
                currentRuProcIdMap.put(evalObjId, evalObj.getLong("evalflowins.id"));
            }
        }
    }

    /**
     * 收集评估对象id - 目标流程角色 map
     *
     * @param voList
     * @param samePassNodeEvalObjIdSet
     * @param allTargetRuTaskIdList
     * @param targetRuRoleMap
     */
    private void buildTargetRuRoleMap(List<EvalObjResetAndRollBackReqVO> voList,
                                      Set<Long> samePassNodeEvalObjIdSet,
                                      List<Long> allTargetRuTaskIdList,
                                      Map<Long, DynamicObject> targetRuRoleMap) {
        // 查询所有目标流程任务实体
        DynamicObject[] allTargetRuTasks = new FlowRuTaskEntityService().queryTaskByPks(allTargetRuTaskIdList);
        // 任务id - 流程角色 map
        Map<Long, DynamicObject> taskIdRuRoleMap = Arrays.stream(allTargetRuTasks).collect(
                Collectors.toMap(t -> t.getLong("id"), t -> t.getDynamicObject("flowrurole"), (x, y) -> x));
        // 评估对象id - 目标流程角色 map
        for (EvalObjResetAndRollBackReqVO vo : voList) {
            // 考核回退dto
            EvalBatchBackDto dto = vo.getEvalBatchBackDto();
            // The task-id → role map built above keeps the first entry when a task id repeats, so
            // duplicate task ids across requests do not make toMap throw.
            if (dto == null || !samePassNodeEvalObjIdSet.contains(dto.getEvalObjId())) {
                continue;
            }
            // 考核流程实例任务列表
            List<EvalBackTaskDto> taskList = dto.getTaskList();
            if (CollectionUtils.isNotEmpty(taskList)) {
                // Only the first task of the request decides the target role, taken from that
                // task's flowrurole. The value is null when the batch query did not return that
                // task.
                targetRuRoleMap.put(dto.getEvalObjId(), taskIdRuRoleMap.get(taskList.get(0).getTaskId()));
            }
        }
    }

    /**
     * 查询评估对象-当前流程节点id map
     *
     * @param evalObjIdCurrentRuProcIdMap
     * @return
     */
    private Map<Long, Long> queryCurrentRuNodeMap(Map<Long, Long> evalObjIdCurrentRuProcIdMap) {
        // 查询当前流程实例实体列表
        DynamicObject[] ruProcArray = new FlowRuProcEntityService().queryProcByPkIds(
                new ArrayList<>(evalObjIdCurrentRuProcIdMap.values()));
        // 考核对象-当前节点id map
        return Arrays.stream(ruProcArray).collect(
                Collectors.toMap(ruProc -> ruProc.getLong("actevalobj"),
                        ruProc -> ruProc.getLong("currentnode.id"),
                        (x, y) -> x));
    }

    /**
     * 查询流程节点id - 定义index map
     *
     * @param targetRuNodeIdMap
     * @param currentRuNodeIdMap
     * @return
     */
    private Map<Long, Integer> queryRuNodeIndexMap(Map<Long, Long> targetRuNodeIdMap, Map<Long, Long> currentRuNodeIdMap) {
        // 查询目标节点与当前节点实体列表
        List<Long> allRuNodeIdList = new ArrayList<>(10);
        // Target and current node ids go into one list, so a single query returns every node whose
        // definition index doFlowValidation compares. An id present in both maps is simply listed
        // twice.
        allRuNodeIdList.addAll(targetRuNodeIdMap.values());
        allRuNodeIdList.addAll(currentRuNodeIdMap.values());
        // When an id comes back more than once, the first entity is kept. A node that is not
        // returned leaves its index absent, and doFlowValidation then skips the index comparison
        // for that object.
        DynamicObject[] allRuNodeArray = new FlowRuNodeEntityService().queryByRuNodeIds(allRuNodeIdList);
        // 流程节点id - 定义index map
        return Arrays.stream(allRuNodeArray).collect(
                Collectors.toMap(ruNode -> ruNode.getLong("id"),
                        ruNode -> ruNode.getInt("index"),
                        (x, y) -> x));
    }

    /**
     * 查询评估对象id - 当前流程节点运行中的流程角色 map
     *
     * @param evalObjIdCurrentRuNodeIdMap
     * @return
     */
    private Map<Long, DynamicObject> queryCurrentRuRoleMap(Map<Long, Long> evalObjIdCurrentRuNodeIdMap) {
        // 评估对象id - 当前流程角色 map
        Map<Long, DynamicObject> evalObjIdCurrentRuRoleMap = new HashMap<>(16);
        // 根据当前流程节点id取运行中的流程角色
        DynamicObject[] currentRuRoles = new FlowRuRoleEntityService().queryRuRoleByNodeIdsAndRoleStatus(
                evalObjIdCurrentRuNodeIdMap.values(), FlowRuRoleStatusEnum.RUNNING);
        // Only roles in RUNNING status at the current nodes are considered. When one node has
        // several running roles, the first one returned is kept.
        Map<Long, DynamicObject> nodeIdRuRoleMap = Arrays.stream(currentRuRoles).collect(
                Collectors.toMap(ruRole -> ruRole.getLong("flowrunode.id"), ruRole -> ruRole, (x, y) -> x));
        for (Map.Entry<Long, Long> entry : evalObjIdCurrentRuNodeIdMap.entrySet()) {
            // An object whose current node has no running role gets null here, which
            // doFlowValidation treats as passing the role comparison.
            evalObjIdCurrentRuRoleMap.put(entry.getKey(), nodeIdRuRoleMap.get(entry.getValue()));
        }
        return evalObjIdCurrentRuRoleMap;
    }

    /**
     * 执行具体的流程校验功能
     *
     * @param voList
     * @param samePassNodeEvalObjIdSet
     * @param targetRuProcIdMap
     * @param currentRuProcIdMap
     * @param targetRuNodeIdMap
     * @param currentRuNodeIdMap
     * @param ruNodeIdIndexMap
     * @param targetRuRoleMap
     * @param currentRuRoleMap
     * @return
     */
    private List<EvalBackInfoResult> doFlowValidation(List<EvalObjResetAndRollBackReqVO> voList,
                                                      Set<Long> samePassNodeEvalObjIdSet,
                                                      Map<Long, Long> targetRuProcIdMap,
                                                      Map<Long, Long> currentRuProcIdMap,
                                                      Map<Long, Long> targetRuNodeIdMap,
                                                      Map<Long, Long> currentRuNodeIdMap,
                                                      Map<Long, Integer> ruNodeIdIndexMap,
                                                      Map<Long, DynamicObject> targetRuRoleMap,
                                                      Map<Long, DynamicObject> currentRuRoleMap) {
        // 不满足条件的校验结果列表
        List<EvalBackInfoResult> failureBackInfoList = new ArrayList<>(10);
        // Walks the caller's request list and removes rejected requests through the iterator, so
        // rejected objects never reach the grouping in evalObjResetAndRollBack. The checks go from
        // coarse to fine: process instance, then node definition index, then role order.
        Iterator<EvalObjResetAndRollBackReqVO> iterator = voList.iterator();
        while (iterator.hasNext()) {
            EvalObjResetAndRollBackReqVO next = iterator.next();
            EvalBatchBackDto evalBatchBackDto = next.getEvalBatchBackDto();
            if (evalBatchBackDto == null) {
                continue;
            }
            if (!samePassNodeEvalObjIdSet.contains(evalBatchBackDto.getEvalObjId())) {
                // 该评估对象的目标考核节点id不等于当前考核节点id，跳过流程校验
                continue;
            }
            Long evalObjId = evalBatchBackDto.getEvalObjId();
            // 目标流程执行实例id
            Long targetRuProcId = targetRuProcIdMap.get(evalObjId);
            // 当前流程执行实例id
            Long currentRuProcId = currentRuProcIdMap.get(evalObjId);
            // A request whose target process id is null or 0 is accepted without any comparison.
            if (targetRuProcId == null || targetRuProcId == 0) {
                // 前提是已初始化流程，若目标实例id==null or 0，跳过流程校验
                continue;
            }
            // A different current process rejects the request, and so does one that could not be
            // read (null), since Objects.equals then fails.
            if (!Objects.equals(targetRuProcId, currentRuProcId)) {
                // 若不是相同的流程实例，表示流程已重新初始化，校验不通过
                failureBackInfoList.add(new EvalBackInfoResult(evalObjId,
                        ResManager.loadKDString("该评估对象流程实例已发生改变，请重试。",
                                "AssessActivityAggregationInterfaceService_5", "opmc-epa-formplugin")));
                // 从请求列表移除
                iterator.remove();
                continue;
            }
            if (targetRuProcId != null) {
                // 流程实例相同再比较流程节点的index
                Long targetRuNodeId = targetRuNodeIdMap.get(evalObjId);
                Long currentRuNodeId = currentRuNodeIdMap.get(evalObjId);
                // For different nodes in the same process, the request fails only when the
                // target's definition index is larger. For example, target index 3 against current
                // index 2 fails, 2 against 3 passes, and a missing index on either side passes.
                if (!Objects.equals(targetRuNodeId, currentRuNodeId)) {
                    // 若不是相同的流程节点，比较目标节点和当前节点的定义序列，目标节点定义序列大于当前节点，校验不通过
                    Integer targetIdx = ruNodeIdIndexMap.get(targetRuNodeId);
                    Integer currentIdx = ruNodeIdIndexMap.get(currentRuNodeId);
                    if (targetIdx != null && currentIdx != null && targetIdx > currentIdx) {
                        failureBackInfoList.add(new EvalBackInfoResult(evalObjId,
                                ResManager.loadKDString("该评估对象流程节点已发生改变，请重试。",
                                        "AssessActivityAggregationInterfaceService_6", "opmc-epa-formplugin")));
                        // 从请求列表移除
                        iterator.remove();
                    }
                } else {
                    // 若相同的流程节点，比较目标角色和当前角色的turnoversort，目标角色大于当前角色，校验不通过
                    if (targetRuNodeId != null) {
                        // For the same node, the two roles' turnoversort values are compared. For
                        // example, target 2 against current 1 fails, 1 against 2 passes, and a
                        // missing role on either side passes.
                        DynamicObject targetRuRole = targetRuRoleMap.get(evalObjId);
                        DynamicObject currentRuRole = currentRuRoleMap.get(evalObjId);
                        if (targetRuRole != null && currentRuRole != null
                                && targetRuRole.getInt("turnoversort") > currentRuRole.getInt("turnoversort")) {
                            failureBackInfoList.add(new EvalBackInfoResult(evalObjId,
                                    ResManager.loadKDString("该评估对象流程角色已发生改变，请重试。",
                                            "AssessActivityAggregationInterfaceService_7", "opmc-epa-formplugin")));
                            // 从请求列表移除
                            iterator.remove();
                        }
                    }
                }
            }
        }
        return failureBackInfoList;
    }

    /**
     * 将不通过记录和数量，加入到总体校验结果
     *
     * @param result
     * @param failureList
     */
    private void collectFailureResult(EvalBatchBackResult result, List<EvalBackInfoResult> failureList) {
        // Adds each failure to both failureCount and totalCount, so the totals include objects
        // that never reached processing. An empty list changes nothing.
        if (CollectionUtils.isNotEmpty(failureList)) {
            result.addFailureCount(failureList.size());
            result.setTotalCount(result.getTotalCount() + failureList.size());
            result.getFailureBackInfoList().addAll(failureList);
        }
    }

    /**
     * 获取当前活动开启的环节ID
     *
     * @param objs
     * @return
     */
    private Set<Long> getActivityNodeIdSet(List<EvalObjResetAndRollBackReqVO> objs) {
        //查询当前活动
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(objs.get(0).getEvalBatchBackDto().getActivityId(),
                "epa_activity", "executescheme,perfworkflow");
        // Loads the activity of the first request. The activity's own performance workflow is used
        // when it loads non-empty; otherwise the execution scheme's workflow is tried.
        Set<Long> nodeSet = new HashSet<>(16);
        //1.取活动绩效工作流
        DynamicObject perfworkflow = BusinessDataServiceHelper.loadSingle(activity.getLong("perfworkflow.id"), "epa_perfworkflow");
        //2.取执行方案的绩效工作流
        if (ObjectUtils.isEmpty(perfworkflow)) {
            DynamicObject executeschemeDy = activity.getDynamicObject("executescheme");
            // The scheme fallback is taken only when a scheme with a non-zero id is set.
            if (executeschemeDy != null && executeschemeDy.getLong("id") != 0L) {
                perfworkflow = BusinessDataServiceHelper.loadSingle(executeschemeDy.getLong("perfworkflow.id"), "epa_perfworkflow");
            }
        }
        // Without any workflow an empty set is returned, and the caller then rolls back and resets
        // nothing.
        if (ObjectUtils.isEmpty(perfworkflow)) {
            return nodeSet;
        }
        //活动开启的环节id
        DynamicObjectCollection flowentries = perfworkflow.getDynamicObjectCollection("entryentity");
        // Only entries flagged isshow count as enabled nodes. Their node ids are matched against
        // the reset-map keys in the main loop.
        for (DynamicObject flowentry : flowentries) {
            if (flowentry.getBoolean("isshow")) {
                nodeSet.add(flowentry.getLong("node.id"));
            }
        }
        return nodeSet;
    }

    /**
     * Runs the domain rollback validations for business types 4, 1 and 6 (evaluation, indicator
     * and calibration), each on its rollback set. Other types, such as 5, are rolled back without
     * a pre-check. fileterEvalObj prunes each type's failures before the next check runs.
     * checkResult is reused for every type and is read only right after its own call.
     */
    private void validateEvalObj(Map<Long, Set<EvalBatchBackDto>> evalObjRollBackMapByType,
                                 EvalBatchBackResult evalBatchBackResultOfAll,
                                 Map<Long, EvalBatchBackDto> evalBatchBackDtoMap) {
        EvalBatchBackResult checkResult = null;
        //绩效评估环节回退校验
        if (evalObjRollBackMapByType.containsKey(4L)) {
            checkResult = new ActEvalObjBackDomainService().validateEvalBatchBack(
                    Arrays.asList(evalObjRollBackMapByType.get(4L).toArray(new EvalBatchBackDto[0])));
            fileterEvalObj(evalObjRollBackMapByType.get(4L), checkResult, evalBatchBackResultOfAll, evalBatchBackDtoMap);
        }
        //指标设定回退校验
        if (evalObjRollBackMapByType.containsKey(1L)) {
            checkResult = new IndicatorObjDomainService().validateIndicatorRollBack(
                    Arrays.asList(evalObjRollBackMapByType.get(1L).toArray(new EvalBatchBackDto[0])));
            fileterEvalObj(evalObjRollBackMapByType.get(1L), checkResult, evalBatchBackResultOfAll, evalBatchBackDtoMap);
        }
        //绩效校准回退校验
        if (evalObjRollBackMapByType.containsKey(6L)) {
            checkResult = new ActEvalObjBackDomainService().validateCalibBatchBack(
                    Arrays.asList(evalObjRollBackMapByType.get(6L).toArray(new EvalBatchBackDto[0])));
            fileterEvalObj(evalObjRollBackMapByType.get(6L), checkResult, evalBatchBackResultOfAll, evalBatchBackDtoMap);
        }
    }

    /**
     * @param evalBatchBackDtos           回退项目
     * @param checkResult                 校验结果
     * @param evalBatchBackResultOfAll    回退总结果
     * @param evalBatchBackDtoMap         回退映射
     */
    private void fileterEvalObj(Set<EvalBatchBackDto> evalBatchBackDtos, EvalBatchBackResult checkResult,
                                EvalBatchBackResult evalBatchBackResultOfAll, Map<Long, EvalBatchBackDto> evalBatchBackDtoMap) {
        //回退后结果添加校验失败的
        List<EvalBackInfoResult> failureBackInfoList = checkResult.getFailureBackInfoList();
        // A validation that returns no failure entries leaves the sets, the map and the aggregate
        // as they are.
        if (failureBackInfoList == null || failureBackInfoList.size() < 1) {
            return;
        }
        //累计校验失败数量
        evalBatchBackResultOfAll.addFailureCount(checkResult.getFailureCount());
        // Failure and total counts grow by checkResult's own failureCount, and the entries from
        // its list are appended alongside.
        evalBatchBackResultOfAll.setTotalCount(evalBatchBackResultOfAll.getTotalCount() + checkResult.getFailureCount());
        //添加到结果
        evalBatchBackResultOfAll.getFailureBackInfoList().addAll(failureBackInfoList);
        for (EvalBackInfoResult evalBackInfoResult : failureBackInfoList) {
        	// A failure whose id is not in the request map is still reported, but removes nothing.
        	if(!evalBatchBackDtoMap.containsKey(evalBackInfoResult.getEvalObjId())) {
        		continue;
        	}
            //去掉不需要回退的
            evalBatchBackDtos.remove(evalBatchBackDtoMap.get(evalBackInfoResult.getEvalObjId()));
            // The DTO is removed from the rollback set before its map entry, because the set
            // removal looks the DTO up in the map. Dropping the map entry also keeps the object
            // out of the later entity load, so it is not reset either.
            evalBatchBackDtoMap.remove(evalBackInfoResult.getEvalObjId());
        }
    }

    /**
     * 处理重置功能
     *
     * @param businessType
     * @param evalObjResetMapByType
     * @param evalBatchBackResultOfAll
     * @param failEvalObjSet
     */
    private void processReset(Long businessType, TreeMap<Long, List<EvalBatchBackDto>> evalObjResetMapByType,
                              EvalBatchBackResult evalBatchBackResultOfAll, Set<Long> failEvalObjSet) {
        // Returns when the node has no list, or when processRollBackResult has already removed
        // every object from it.
        if (!evalObjResetMapByType.containsKey(businessType) || evalObjResetMapByType.get(businessType).size() < 1) {
            return;
        }
        EvalBatchBackResult evalBatchBackResultOfType = new EvalBatchBackResult();
        // Dispatches by node. Indicator objects go through the indicator batch rollback,
        // evaluation objects are pre-checked and then reset, and confirm objects go through the
        // confirm back service. Summary and calibration call their domain reset with the activity
        // of the first DTO. Any other key keeps the empty result created above.
        if (PassNodeConstants.SET_INDICATOR.equals(businessType)) {
            evalBatchBackResultOfType =
                    new IndicatorObjDomainService().batchRollBack(evalObjResetMapByType.get(businessType));
        } else if (PassNodeConstants.EVALUATE_PERF.equals(businessType)) { //绩效评估
            //绩效评估重置校验
            evaluatedResetCheck(evalObjResetMapByType.get(businessType), evalBatchBackResultOfAll);
            //绩效评估重置
            evalBatchBackResultOfType = evaluatedReset(evalObjResetMapByType.get(businessType));
        } else if (PassNodeConstants.CONFIRM_PERFRESULT.equals(businessType)) {
            //绩效结果确认
            evalBatchBackResultOfType =
                    new ActEvalObjConfirmBackDomainService().evalBatchBack(evalObjResetMapByType.get(businessType));
        } else if (PassNodeConstants.SUMMARY_PERFORMANCE.equals(businessType)) {

            //绩效汇总重置
            if (CollectionUtils.isEmpty(evalObjResetMapByType.get(businessType))) {
                evalBatchBackResultOfType = new EvalBatchBackResult();
            } else {
                // Summary reset handles the whole list in one call, so a single boolean decides
                // success or failure for every object through buildEvalBatchBackResult.
                List<Long> actObjIds = new ArrayList<>(10);
                for (EvalBatchBackDto evalBatchBackDto : evalObjResetMapByType.get(businessType)) {
                    actObjIds.add(evalBatchBackDto.getEvalObjId());
                }

                boolean result = new PerfSumDomainService().dealResetEvalSumByInter(actObjIds,
                        evalObjResetMapByType.get(businessType).get(0).getActivityId());

                // The error map stays empty, so no object gets its own message and all of them
                // share the outcome of the single call.
                Map<Long, String> errorMap = new HashMap<>(16);
                evalBatchBackResultOfType = buildEvalBatchBackResult(evalObjResetMapByType.get(businessType),
                        errorMap, result);
            }
        } else if (businessType.longValue() == 6L) {
            //绩效校准重置
            if (CollectionUtils.isEmpty(evalObjResetMapByType.get(businessType))) {
                evalBatchBackResultOfType = new EvalBatchBackResult();
            } else {
                // Calibration follows the same pattern as summary: one call for all ids, then one
                // shared outcome.
                List<Long> actObjIds = new ArrayList<>(10);
                for (EvalBatchBackDto evalBatchBackDto : evalObjResetMapByType.get(businessType)) {
                    actObjIds.add(evalBatchBackDto.getEvalObjId());
                }

                boolean result = new PerfCalibrationDomainService().calibrationResetByInter(actObjIds,
                        evalObjResetMapByType.get(businessType).get(0).getActivityId());

                Map<Long, String> errorMap = new HashMap<>(16);
                evalBatchBackResultOfType = buildEvalBatchBackResult(evalObjResetMapByType.get(businessType),
                        errorMap, result);
            }
        }
        // Called even when no branch matched. The empty result then adds no failures, but the list
        // is still moved to the next lower node.
        processResetResult(evalBatchBackResultOfType, evalBatchBackResultOfAll, businessType, evalObjResetMapByType,
                failEvalObjSet);
    }

    /**
     * @Description 构建结果集
     */
    protected EvalBatchBackResult buildEvalBatchBackResult(List<EvalBatchBackDto> evalBatchBackDtoList,
                                                           Map<Long, String> errorMap, boolean isSuccess) {
        // For each object, a non-empty error message wins; otherwise isSuccess chooses between a
        // generic system-error failure and a success entry. For example, three DTOs with an empty
        // error map and isSuccess false give totalCount 3, failureCount 3 and successCount 0. The
        // lists are fetched from the new result and filled in place.
        EvalBatchBackResult evalBatchBackResult = new EvalBatchBackResult();
        List<EvalBackInfoResult> failureBackInfoList = evalBatchBackResult.getFailureBackInfoList();
        List<EvalBackInfoResult> sucessBackInfoList = evalBatchBackResult.getSucessBackInfoList();
        for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtoList) {
            Long evalObjId = evalBatchBackDto.getEvalObjId();
            if (!HRStringUtils.isEmpty(errorMap.get(evalObjId))) {
                failureBackInfoList.add(new EvalBackInfoResult(evalObjId, errorMap.get(evalObjId)));
            } else {
                if (!isSuccess) {
                    failureBackInfoList.add(new EvalBackInfoResult(evalObjId,
                            ResManager.loadKDString("系统异常，请联系管理员或稍后再试。",
                                    "AssessActivityAggregationInterfaceService_0",
                                    "opmc-epa-formplugin", new Object[0])));
                } else {
                    sucessBackInfoList.add(new EvalBackInfoResult(evalObjId,
                            ResManager.loadKDString("操作成功。", "AssessActivityAggregationInterfaceService_1",
                                    "opmc-epa-formplugin", new Object[0])));
                }
            }
        }
        evalBatchBackResult.setTotalCount(evalBatchBackDtoList.size());
        evalBatchBackResult.setSuccessCount(sucessBackInfoList.size());
        evalBatchBackResult.setFailureCount(failureBackInfoList.size());
        return evalBatchBackResult;
    }

    /**
     * Pre-check for evaluation reset. It asks checkEvalCompletedReset in interface mode and
     * removes refused DTOs from the caller's list in place, so evaluatedReset never sees them.
     * Each refusal is recorded with its message directly in the aggregate result.
     */
    private void evaluatedResetCheck(List<EvalBatchBackDto> evalBatchBackDtos,
                                     EvalBatchBackResult evalBatchBackResultOfAll) {
        List<Long> ids = new ArrayList<Long>(evalBatchBackDtos.size());
        for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtos) {
            ids.add(evalBatchBackDto.getEvalObjId());
        }
        //检查重置
        Map<Long, String> nopassidsByCheck = checkEvalCompletedReset(ids, true);
        // Runs backwards so that removing by index does not shift entries that are still to be
        // visited.
        for (int i = (evalBatchBackDtos.size()) - 1; i > -1; i--) {
            if (nopassidsByCheck.containsKey(evalBatchBackDtos.get(i).getEvalObjId())) {
                evalBatchBackDtos.remove(i);
            }
        }
        int failCnt = nopassidsByCheck.size();
        // Only refused objects are counted, each adding one to both totalCount and failureCount.
        evalBatchBackResultOfAll.setTotalCount(evalBatchBackResultOfAll.getTotalCount() + failCnt);
        evalBatchBackResultOfAll.setFailureCount(evalBatchBackResultOfAll.getFailureCount() + failCnt);
        List<EvalBackInfoResult> failList = new ArrayList<>(failCnt);
        Set<Long> longs = nopassidsByCheck.keySet();
        List<Long> objids = new ArrayList<Long>(longs.size());
        for (Long id : longs) {
            objids.add(id);
        }
        for (Long objId : objids) {
            failList.add(new EvalBackInfoResult(objId, nopassidsByCheck.get(objId)));
        }
        evalBatchBackResultOfAll.getFailureBackInfoList().addAll(failList);
    }

    /**
     * 判断是否可以重置回退
     *
     * @param actObjIds 评估对象Ids
     * @return 不通过列表和其原因
     */
    public static Map<Long, String> checkEvalCompletedReset(List<Long> actObjIds, boolean isInterface) {
        // Public and static; isInterface decides whether the manual-entry rule applies. Archived
        // status (ressyncstatus 20) is tested first, so an archived object gets that message even
        // if it was also entered manually. Ids the query does not return are never reported.
        Map<Long, String> resultMap = new HashMap<>(16);
        DynamicObject[] actObjs = new ActEvalObjManageApplicationService().queryByPkValues(actObjIds.toArray());
        for (DynamicObject obj : actObjs) {
            String ressyncstatus = obj.getString("ressyncstatus");
            String evalfinishtype = obj.getString("evalfinishtype");

            if ("20".equals(ressyncstatus)) { //20:已归档
                String message = ResManager.loadKDString("绩效结果已归档，不支持重置。",
                        "AssessActivityAggregationInterfaceService_2",
                        "opmc-epa-business", new Object[]{obj.getString("employee.name"), obj.getString("employee.empnumber")});
                resultMap.put(obj.getLong("id"), message);
            } else if ("30".equals(evalfinishtype) && isInterface) { //30:手工录入
                String message = ResManager.loadKDString("该评估对象的绩效评估完成方式为“手工录入”，不支持重置。",
                        "AssessActivityAggregationInterfaceService_3",
                        "opmc-epa-business");
                resultMap.put(obj.getLong("id"), message);
            }
        }
        return resultMap;
    }

    /**
     * Resets all evaluation objects in one ResetEvalUtil call, whose returned map holds the
     * refused ids and their reasons. The other ids become success entries with a null message.
     * totalCount and failureCount are both set to the number of refusals, and the success count is
     * not set. processResetResult reads only the failure list and failureCount.
     */
    private EvalBatchBackResult evaluatedReset(List<EvalBatchBackDto> evalBatchBackDtos) {
        EvalBatchBackResult evalBatchBackResultOfType = new EvalBatchBackResult();
        List<Long> ids = new ArrayList<Long>(evalBatchBackDtos.size());
        for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtos) {
            ids.add(evalBatchBackDto.getEvalObjId());
        }
        //重置
        Map<Long, String> nopassidsByReset = ResetEvalUtil.resetEval(ids);
        // Runs backwards so that index removal leaves only the ids that were not refused.
        for (int i = ids.size() - 1; i > -1; i--) {
            if (nopassidsByReset.containsKey(ids.get(i))) {
                ids.remove(i);
            }
        }
        int failCnt = nopassidsByReset.size();
        evalBatchBackResultOfType.setTotalCount(evalBatchBackResultOfType.getTotalCount() + failCnt);
        evalBatchBackResultOfType.setFailureCount(evalBatchBackResultOfType.getFailureCount() + failCnt);
        List<EvalBackInfoResult> failList = new ArrayList<>(failCnt);
        List<EvalBackInfoResult> successList = new ArrayList<>(evalBatchBackDtos.size() - failCnt);
        Set<Long> longs = nopassidsByReset.keySet();
        List<Long> objids = new ArrayList<Long>(longs.size());
        for (Long id : longs) {
            objids.add(id);
        }
        for (Long objId : objids) {
            failList.add(new EvalBackInfoResult(objId, nopassidsByReset.get(objId)));
        }
        for (Long objId : ids) {
            successList.add(new EvalBackInfoResult(objId, null));
        }

        evalBatchBackResultOfType.setFailureBackInfoList(failList);
        evalBatchBackResultOfType.setSuccessBackInfoList(successList);
        return evalBatchBackResultOfType;
    }

    /**
     * 处理回退功能
     *
     * @param businessType
     * @param evalObjResetMapByType
     * @param evalObjRollBackMapByType
     * @param evalBatchBackResultOfAll
     * @param failEvalObjSet
     */
    private void processRollBack(Long businessType, Map<Long, List<EvalBatchBackDto>> evalObjResetMapByType,
                                 Map<Long, Set<EvalBatchBackDto>> evalObjRollBackMapByType,
                                 EvalBatchBackResult evalBatchBackResultOfAll, Set<Long> failEvalObjSet) {
        // Returns at once when no rollback was requested for this node, leaving the reset list
        // untouched.
        EvalBatchBackResult evalBatchBackResultOfType = null;
        if (!evalObjRollBackMapByType.containsKey(businessType) || evalObjRollBackMapByType.get(businessType).size() < 1 ) {
            return;
        }
        // The set is copied into a list, so ids that failed a reset at a higher node can be
        // removed without changing the set. processRollBackResult later uses the unchanged set to
        // clear the reset list.
        List<EvalBatchBackDto> evalBatchBackDtos = new ArrayList<>(evalObjRollBackMapByType.get(businessType).size());
        Iterator<EvalBatchBackDto> iterator = evalObjRollBackMapByType.get(businessType).iterator();
        while (iterator.hasNext()) {
            evalBatchBackDtos.add(iterator.next());
        }

        for (int i = evalBatchBackDtos.size() - 1; i > -1; i--) {
            if (failEvalObjSet.contains(evalBatchBackDtos.get(i).getEvalObjId())) {
                evalBatchBackDtos.remove(i);
            }
        }
        //1.回退(指标回退 按指标回退)
        if (businessType == 1L) { //指标项回退
            // The businessType == 1L comparison unboxes the Long, so it matches the value 1
            // whatever instance carries it.
            evalBatchBackResultOfType = new IndicatorObjDomainService().batchRollBack(evalBatchBackDtos);
        } else if (PassNodeConstants.EVALUATE_PERF.equals(businessType)) {
            evalBatchBackResultOfType = new ActEvalObjBackDomainService().evalBatchBack(evalBatchBackDtos);
        } else if (businessType == 5L) {// 绩效汇总回退
            // Summary and calibration rollback act on this node's reset list, meaning the objects
            // currently at the node, not on the pruned rollback list. They report one shared
            // outcome for all of those objects.
            if (CollectionUtils.isEmpty(evalObjResetMapByType.get(businessType))) {
                evalBatchBackResultOfType = new EvalBatchBackResult();
            } else {
                List<Long> actObjIds = new ArrayList<>(10);
                for (EvalBatchBackDto evalBatchBackDto : evalObjResetMapByType.get(businessType)) {
                    actObjIds.add(evalBatchBackDto.getEvalObjId());
                }

                boolean result = new PerfSumDomainService().dealResetEvalSumByInter(actObjIds,
                        evalObjResetMapByType.get(businessType).get(0).getActivityId());

                Map<Long, String> errorMap = new HashMap<>(16);
                evalBatchBackResultOfType = buildEvalBatchBackResult(evalObjResetMapByType.get(businessType),
                        errorMap, result);
            }
        } else if (businessType == 6L) { // 绩效校准
            if (CollectionUtils.isEmpty(evalObjResetMapByType.get(businessType))) {
                evalBatchBackResultOfType = new EvalBatchBackResult();
            } else {
                List<Long> actObjIds = new ArrayList<>(10);
                for (EvalBatchBackDto evalBatchBackDto : evalObjResetMapByType.get(businessType)) {
                    actObjIds.add(evalBatchBackDto.getEvalObjId());
                }

                boolean result = new PerfCalibrationDomainService().calibrationResetByInter(actObjIds,
                        evalObjResetMapByType.get(businessType).get(0).getActivityId());

                Map<Long, String> errorMap = new HashMap<>(16);
                evalBatchBackResultOfType = buildEvalBatchBackResult(evalObjResetMapByType.get(businessType),
                        errorMap, result);
            }
        }
        if (evalBatchBackResultOfType == null) {
            return;
        }
        // Merges the results and removes rolled-back DTOs from the reset list, so processReset for
        // the same node handles only the rest.
        processRollBackResult(evalBatchBackResultOfType, evalBatchBackResultOfAll, businessType, evalObjResetMapByType,
                evalObjRollBackMapByType);
    }

    private void processRollBackResult(EvalBatchBackResult evalBatchBackResultOfType,
                                       EvalBatchBackResult evalBatchBackResultOfAll, Long businessType,
                                       Map<Long, List<EvalBatchBackDto>> evalObjResetMapByType,
                                       Map<Long, Set<EvalBatchBackDto>> evalObjRollBackMapByType) {
        // Unlike resets, rollbacks add their success entries, success count and full totalCount to
        // the aggregate.
        evalBatchBackResultOfAll.getFailureBackInfoList().addAll(evalBatchBackResultOfType.getFailureBackInfoList());
        evalBatchBackResultOfAll.getSucessBackInfoList().addAll(evalBatchBackResultOfType.getSucessBackInfoList());
        evalBatchBackResultOfAll
                .setFailureCount(evalBatchBackResultOfAll.getFailureCount() + evalBatchBackResultOfType.getFailureCount());
        evalBatchBackResultOfAll
                .setSuccessCount(evalBatchBackResultOfAll.getSuccessCount() + evalBatchBackResultOfType.getSuccessCount());
        evalBatchBackResultOfAll
                .setTotalCount(evalBatchBackResultOfAll.getTotalCount() + evalBatchBackResultOfType.getTotalCount());

        // 已回退的评估对象（无论成功与否）从该节点的重置列表中移除
        Set<EvalBatchBackDto> evalObjRollBackByType = evalObjRollBackMapByType.get(businessType);
        List<EvalBatchBackDto> evalObjResetByType = evalObjResetMapByType.get(businessType);

        // Runs backwards so that index removal is safe. contains matches the DTO instances shared
        // with evalBatchBackDtoMap, and removed objects are not carried down to lower nodes
        // either.
        for (int i = evalObjResetByType.size() - 1; i > -1; i--) {
            if (evalObjRollBackByType.contains(evalObjResetByType.get(i))) {
                evalObjResetByType.remove(i);
            }
        }
    }

    private void processResetResult(EvalBatchBackResult evalBatchBackResultOfType,
                                    EvalBatchBackResult evalBatchBackResultOfAll, Long businessType,
                                    TreeMap<Long, List<EvalBatchBackDto>> evalObjResetMapByType, Set<Long> failEvalObjSet) {
        //2.重置 批量重置
        List<EvalBackInfoResult> failureBackInfoList = evalBatchBackResultOfType.getFailureBackInfoList();

        // Failed ids go into the shared failEvalObjSet, so rollbacks at lower nodes skip them.
        // They also go into a local set used to prune this node's list.
        Set<Long> failSet = new HashSet<>(failureBackInfoList.size());
        for (EvalBackInfoResult evalBackInfoResult : failureBackInfoList) {
            failEvalObjSet.add(evalBackInfoResult.getEvalObjId());
            failSet.add(evalBackInfoResult.getEvalObjId());
        }

        evalBatchBackResultOfAll.getFailureBackInfoList().addAll(failureBackInfoList);
        evalBatchBackResultOfAll.setFailureCount(
                evalBatchBackResultOfAll.getFailureCount() + evalBatchBackResultOfType.getFailureCount());
        // totalCount grows by the failures only, so successful resets never appear in the
        // aggregate counts.
        evalBatchBackResultOfAll.setTotalCount(
                evalBatchBackResultOfAll.getTotalCount() + evalBatchBackResultOfType.getFailureCount());
        //移除失败的评估对象
        List<EvalBatchBackDto> evalBatchBackDtos = evalObjResetMapByType.get(businessType);
        // Runs backwards so that removing failed objects by index does not skip entries.
        for (int i = evalBatchBackDtos.size() - 1; i > -1; i--) {
            if (failSet.contains(evalBatchBackDtos.get(i).getEvalObjId())) {
                evalBatchBackDtos.remove(i);
            }
        }
        //向前移动评估对象
        Long preLevel = evalObjResetMapByType.ceilingKey(businessType - 1);//目标节点的上级最近节点
        // The lowest key has no lower neighbour, so its successful objects are not passed on.
        if (preLevel == null) {
            return;
        }
        // Successful objects are appended to the next lower node's list and are reset again there
        // if that node is enabled. For example, with keys 6, 5 and 1, an object reset without
        // error at 6 is queued for 5, and then for 1.
        evalObjResetMapByType.get(preLevel).addAll(evalBatchBackDtos);
    }


}
