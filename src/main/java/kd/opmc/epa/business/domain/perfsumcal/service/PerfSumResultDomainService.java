/*
 * Reads what the performance-summary and calibration screens need about an activity's result
 * settings: the activity's form and workflow, the workflow's summary settings, the score range an
 * assessment form allows, and whether an evaluation object is in the "to be summarised" queue of a
 * summary node. Nothing is written.
 *
 * Values: the score range follows the form's summary limit (evasumlimit) as
 * ActEvalObjAdjDomainService.getScoreRangeMap reads it: the score system's range, the form's own
 * limits, or -10000 to 10000 when unlimited. The queue follows the calibration queue of
 * CalibEvalObjApplicationService.checkEvaObjNotInToBeCalibrating, with the summary node in place of
 * the calibration node: on the first node a joined object waits, on a later node an object in
 * progress waits once its previous node is completed ("30"), and an object on the summary node
 * waits until its summary is ended (MPED).
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;

public class PerfSumResultDomainService {

    /**
     * Status a node is left in once it is completed, whichever node it is.
     */
    private static final String NODE_COMPLETED_STATUS = "30";

    /**
     * 查询活动的绩效流程与考核表
     *
     * @param activityId 活动id
     * @return 活动（perfworkflow、assessform），活动不存在时为null
     */
    public DynamicObject queryAssessFormByActivity(Long activityId) {
        return new AssessActivityEntityService().queryOne("id, perfworkflow, assessform", activityId);
    }

    /**
     * 查询绩效流程的汇总设置
     *
     * @param perfWorkFlowId 绩效流程id
     * @return 绩效流程（汇总等级设置、评分分制、精度与舍入方式、汇总等级）
     */
    public DynamicObject queryWorkFlowById(long perfWorkFlowId) {
        return new PerfWorkFlowEntityService().queryOne("id, mplevelset, ismplevelexchange, scoresystem, "
                + "scoresystem.maxscore, scoresystem.minscore, mpnumaccuracy, mpscaletype, sumperflevel", perfWorkFlowId);
    }

    /**
     * 考核表允许的分数范围
     *
     * @param assessForm 考核表（evasumlimit、limitmaxscore、limitminscore、scoresystem.maxscore、scoresystem.minscore）
     * @return minscore、maxscore，均为字符串
     */
    public Map<String, String> getDataSetByAssessForm(DynamicObject assessForm) {
        BigDecimal minScore = new BigDecimal("-10000");
        BigDecimal maxScore = new BigDecimal("10000");
        EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(assessForm.getString("evasumlimit"));
        if (EvaSumLimit.SUM_LIMIT == evaSumLimit) {
            // 按评分分制限制
            minScore = zeroIfNull(assessForm.getBigDecimal("scoresystem.minscore"));
            maxScore = zeroIfNull(assessForm.getBigDecimal("scoresystem.maxscore"));
        } else if (EvaSumLimit.APPOINT_SUM_LIMIT == evaSumLimit) {
            // 按考核表指定分数限制
            minScore = zeroIfNull(assessForm.getBigDecimal("limitminscore"));
            maxScore = zeroIfNull(assessForm.getBigDecimal("limitmaxscore"));
        }
        Map<String, String> dataSet = new HashMap<>(4);
        dataSet.put("minscore", minScore.toPlainString());
        dataSet.put("maxscore", maxScore.toPlainString());
        return dataSet;
    }

    /**
     * 校验评估对象不在待汇总
     *
     * @param nodeIndex 汇总节点序号
     * @param evalObj   评估对象（nodeindex、nodestatus、assessnode、assessstaus）
     * @return true：不在待汇总 ； false：在待汇总
     */
    public boolean checkEvaObjNotInToBeMP(int nodeIndex, DynamicObject evalObj) {
        if (evalObj == null) {
            return true;
        }
        int evaNodeIndex = evalObj.getInt("nodeindex");
        String evaNodeStatus = evalObj.getString("nodestatus");
        long assessNodeId = evalObj.getLong("assessnode.id");
        String assessStatus = evalObj.getString("assessstaus");
        if (nodeIndex < 1) {
            nodeIndex = 1;
        }
        // 已在汇总节点：汇总结束前都在待汇总
        if (evaNodeIndex == nodeIndex && assessNodeId == AssessNodeStatusEnum.MPED.getNodeId()) {
            return HRStringUtils.equals(evaNodeStatus, AssessNodeStatusEnum.MPED.getStatus());
        }
        // 第一个节点：已加入即在待汇总
        if (nodeIndex == 1) {
            return !HRStringUtils.equals(assessStatus, AssessStausEnum.JOINED.getStatus());
        }
        // 其他节点：处理中且前置节点已完成
        if (!HRStringUtils.equals(assessStatus, AssessStausEnum.HAVE_IN_HAND.getStatus())) {
            return true;
        }
        return evaNodeIndex != nodeIndex - 1 || !HRStringUtils.equals(evaNodeStatus, NODE_COMPLETED_STATUS);
    }

    private BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
