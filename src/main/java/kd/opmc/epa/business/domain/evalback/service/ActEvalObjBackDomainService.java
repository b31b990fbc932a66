/*
 * Rolls evaluation objects back to an earlier node or task of their evaluation flow, and checks
 * rollback requests for the evaluation and calibration nodes before they are run. It is the
 * evaluation-node twin of IndicatorObjDomainService.batchRollBack / validateIndicatorRollBack:
 * evalBatchBack splits the requests into node and task rollbacks, sends each list to the workflow
 * service, and puts every object the workflow accepted back into evaluation through
 * ActEvalObjManageDomainService.returnEval. All steps write into one EvalBatchBackResult, whose
 * total is the number of requests.
 *
 * Values: the evaluation flow's rollback type is "2", as ActEvalObjManageDomainService passes "2"
 * for the evaluation flow (resetProcs, returnEvalPersonCross) where the formulation flow uses "1".
 * A request with an evaluation finish type other than "10" (evaluation finished with results still
 * following the records) is refused, as ResetEvalUtil refuses rollback through the interface for
 * those types; an object still in evaluation has no finish type and passes.
 */
package kd.opmc.epa.business.domain.evalback.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackTaskDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

/**
 * @description 评估退回领域服务
 */
public class ActEvalObjBackDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjBackDomainService.class);

    private static final String NODE_ROLLBACK = "nodeRollback";

    private static final String HANDLER_ROLLBACK = "handlerRollback";

    /**
     * 评估流程的退回类型
     */
    private static final String EVAL_ROLLBACK_TYPE = "2";

    /**
     * @description 评估退回接口
     * @Param [evalBatchBackDtoList] 退回参数
     * @return 结果
     **/
    public EvalBatchBackResult evalBatchBack(List<EvalBatchBackDto> evalBatchBackDtoList) {
        EvalBatchBackResult ret = EvalBatchBackResult.createResultWithTotalCount(evalBatchBackDtoList.size());
        Map<String, List<RollbackParamBo>> requestParam = handleRollBackParam(evalBatchBackDtoList, ret);
        // 节点退回
        invokeRollBackService(requestParam.get(NODE_ROLLBACK), ret, false);
        // 任务退回
        invokeRollBackService(requestParam.get(HANDLER_ROLLBACK), ret, true);
        return ret;
    }

    /**
     * Sends one list to the workflow service (to a task when isTask, else to a node). Ids in the
     * returned validate map are failures with their messages; the other objects go back into
     * evaluation. As in the indicator twin, failures and successes both count distinct ids.
     */
    private void invokeRollBackService(List<RollbackParamBo> paramList, EvalBatchBackResult ret, boolean isTask) {
        if (paramList.isEmpty()) {
            return;
        }
        List<Long> objIds = paramList.stream().map(RollbackParamBo::getActevalobjId).collect(Collectors.toList());
        FlowValidateResultBo flowValidateRet;
        if (isTask) {
            flowValidateRet = new FlowRuSecondDomainService().rollbackToSpecifiedTask(paramList);
        } else {
            flowValidateRet = new FlowRuSecondDomainService().rollbackToSpecifiedNode(paramList);
        }
        LOG.info("=======evalBatchBack invokeRollbackService:{0}======", flowValidateRet);
        Map<Long, String> validateMap = flowValidateRet.getValidateMap();
        for (Map.Entry<Long, String> entry : validateMap.entrySet()) {
            ret.addFailureBackInfoList(entry.getKey(), entry.getValue());
        }
        ret.addFailureCount(validateMap.size());

        List<Long> successIds = objIds.stream().filter(id -> !validateMap.containsKey(id)).distinct().collect(Collectors.toList());
        if (!successIds.isEmpty()) {
            // 退回成功的评估对象回到评估中
            new ActEvalObjManageDomainService().returnEval(successIds);
        }
        ret.addSuccessCount(successIds.size());
    }

    /**
     * 处理成评估退回参数：有任务的按任务退回，否则按节点退回；没有流程节点的请求记为失败
     */
    private Map<String, List<RollbackParamBo>> handleRollBackParam(List<EvalBatchBackDto> evalBatchBackDtoList,
                                                                   EvalBatchBackResult rollBackRet) {
        Map<String, List<RollbackParamBo>> ret = Maps.newHashMap();
        List<RollbackParamBo> nodeList = Lists.newArrayList();
        List<RollbackParamBo> handlerList = Lists.newArrayList();
        for (EvalBatchBackDto batchBackDto : evalBatchBackDtoList) {
            if (isWithoutFlowNode(batchBackDto)) {
                rollBackRet.addFailureBackInfoList(batchBackDto.getEvalObjId(), getNoFlowNodeMsg());
                rollBackRet.addFailureCount(1);
                continue;
            }
            if (HRCollUtil.isNotEmpty(batchBackDto.getTaskList())) {
                for (EvalBackTaskDto taskDto : batchBackDto.getTaskList()) {
                    RollbackParamBo paramBo = buildParam(batchBackDto);
                    paramBo.setRuTaskId(taskDto.getTaskId());
                    paramBo.setIndicatorIds(taskDto.getIndicatorIdList() == null ? Lists.newArrayList() : taskDto.getIndicatorIdList());
                    handlerList.add(paramBo);
                }
            } else {
                nodeList.add(buildParam(batchBackDto));
            }
        }
        ret.put(NODE_ROLLBACK, nodeList);
        ret.put(HANDLER_ROLLBACK, handlerList);
        return ret;
    }

    private RollbackParamBo buildParam(EvalBatchBackDto batchBackDto) {
        RollbackParamBo paramBo = new RollbackParamBo();
        paramBo.setActevalobjId(batchBackDto.getEvalObjId());
        paramBo.setActivityId(batchBackDto.getActivityId());
        paramBo.setReason(batchBackDto.getBackReason());
        paramBo.setRuProcId(batchBackDto.getRuProcId());
        paramBo.setRuNodeId(batchBackDto.getRuNodeId());
        paramBo.setRollbackType(EVAL_ROLLBACK_TYPE);
        return paramBo;
    }

    /**
     * 评估退回合法性校验：需有退回的流程节点，且评估未以其他方式结束
     */
    public EvalBatchBackResult validateEvalBatchBack(List<EvalBatchBackDto> evalBatchBackDtoList) {
        int totalSize = evalBatchBackDtoList.size();
        EvalBatchBackResult rollBackRet = EvalBatchBackResult.createResultWithTotalCount(totalSize);
        List<Long> objIds = evalBatchBackDtoList.stream().map(EvalBatchBackDto::getEvalObjId).collect(Collectors.toList());
        DynamicObject[] evalObjs = new ActivityEvaluationObjectEntityService().query("id, evalfinishtype",
                new QFilter[]{new QFilter("id", "in", objIds)});
        Map<Long, String> finishTypeMap = Arrays.stream(evalObjs).collect(Collectors.toMap(
                obj -> obj.getLong("id"), obj -> HRStringUtils.isEmpty(obj.getString("evalfinishtype")) ? "" : obj.getString("evalfinishtype"),
                (v1, v2) -> v1));
        int failSize = 0;
        for (EvalBatchBackDto batchBackDto : evalBatchBackDtoList) {
            String finishType = finishTypeMap.get(batchBackDto.getEvalObjId());
            if (isWithoutFlowNode(batchBackDto)) {
                rollBackRet.addFailureBackInfoList(batchBackDto.getEvalObjId(), getNoFlowNodeMsg());
                failSize++;
            } else if (HRStringUtils.isNotEmpty(finishType)
                    && !EvalfinishtypeEnum.FINISHED_UPDATE_EVAL.getType().equals(finishType)) {
                String msg = ResManager.loadKDString("该评估对象的绩效评估已结束，不支持退回，建议使用“重置”功能。",
                        "ActEvalObjBackDomainService_1", "opmc-epa-business");
                rollBackRet.addFailureBackInfoList(batchBackDto.getEvalObjId(), msg);
                failSize++;
            }
        }
        rollBackRet.setFailureCount(failSize);
        rollBackRet.setSuccessCount(totalSize - failSize);
        return rollBackRet;
    }

    /**
     * 校准退回合法性校验：正在校准或未加入校准组的评估对象不支持退回
     */
    public EvalBatchBackResult validateCalibBatchBack(List<EvalBatchBackDto> evalBatchBackDtoList) {
        int totalSize = evalBatchBackDtoList.size();
        EvalBatchBackResult rollBackRet = EvalBatchBackResult.createResultWithTotalCount(totalSize);
        List<Long> objIds = evalBatchBackDtoList.stream().map(EvalBatchBackDto::getEvalObjId).collect(Collectors.toList());
        PerfCalibrationDomainService calibrationDomainService = new PerfCalibrationDomainService();
        Map<Long, Boolean> calibratingMap = calibrationDomainService.queryCalibratingData(objIds);
        Map<Long, Boolean> notJoinGroupMap = calibrationDomainService.queryisNotJoinCaliGroup(objIds);
        Set<Long> failIds = new LinkedHashSet<>(16);
        for (EvalBatchBackDto batchBackDto : evalBatchBackDtoList) {
            Long objId = batchBackDto.getEvalObjId();
            if (Boolean.TRUE.equals(calibratingMap.get(objId))) {
                rollBackRet.addFailureBackInfoList(objId, ResManager.loadKDString("在校准中，请等待其校准完成后，再执行此操作。",
                        "ActEvalObjBackDomainService_2", "opmc-epa-business"));
                failIds.add(objId);
            } else if (Boolean.TRUE.equals(notJoinGroupMap.get(objId))) {
                rollBackRet.addFailureBackInfoList(objId, ResManager.loadKDString("正在参与校准，可先在校准活动删除此校准对象，再执行此操作。",
                        "ActEvalObjBackDomainService_3", "opmc-epa-business"));
                failIds.add(objId);
            }
        }
        rollBackRet.setFailureCount(failIds.size());
        rollBackRet.setSuccessCount(totalSize - failIds.size());
        return rollBackRet;
    }

    /**
     * A request without a flow node (empty or 0) has nothing in the evaluation flow to go back to.
     */
    private boolean isWithoutFlowNode(EvalBatchBackDto batchBackDto) {
        Long ruNodeId = batchBackDto.getRuNodeId();
        return HRObjectUtils.isEmpty(ruNodeId) || ruNodeId == 0L;
    }

    private String getNoFlowNodeMsg() {
        return ResManager.loadKDString("该评估对象没有可退回的评估流程节点，不支持退回，建议使用“重置”功能。",
                "ActEvalObjBackDomainService_0", "opmc-epa-business");
    }
}
