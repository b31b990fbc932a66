/*
 * Application-layer entry point for performance-result interview objects. Most methods build a
 * fresh InterviewObjDomainService and hand back its result unchanged, covering flow lookup,
 * handler assignment, finishing interviews, task rollback and deletion.
 * getAuditedEvaResultByPerffileAndActivity has logic of its own. It loads the activity's assess
 * form id, then reads the perf-result record with status "C" for the given perf file and activity.
 * It then formats that record's score and level text into one display string.
 */
package kd.opmc.epa.business.application.service.interview;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;
import kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

/**
 * <p>绩效结果面谈对象应用实现类</p>
 */
public class InterviewObjApplication {

    public static InterviewObjApplication getInstance() {
        return ServiceFactory.getService(InterviewObjApplication.class);
    }

    public Map<Object, Long> queryInterviewFlowsMap(Long activityId) {

        return new InterviewObjDomainService().queryInterviewFlowsMap(activityId);

    }

    public DynamicObject[] queryFlowByPkValue(Set<Object> objects) {

        return new InterviewObjDomainService().queryFlowByPkValue(objects);

    }

    public DynamicObject queryFlowProcPkValue(Long flowProcId) {

        return new InterviewObjDomainService().queryFlowProcPkValue(flowProcId);

    }


    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {

        return new InterviewObjDomainService().queryEvalObjById(objIds);

    }

    public Map<Long, String> queryHandler(List<Long> roleIds) {

        return new InterviewObjDomainService().queryHandler(roleIds);

    }

    public void finishIntview(List<Long> intObjIds) {

        new InterviewObjDomainService().finishIntview(intObjIds);

    }


    public FlowValidateResultBo rollbackTask(List<RollbackParamBo> rollbackParamBos) {

        return new InterviewObjDomainService().rollbackTask(rollbackParamBos);
    }

    /**
     * 判断活动下是否存在待面谈的考核对象
     *
     * @param activityId
     * @return boolean
     */
    public boolean isExistsTobeInterObjByActId(Long activityId) {

        return new InterviewObjDomainService().isExistsTobeInterObjByActId(activityId);

    }

    public void deleteInterObj(DynamicObject[] interObj) {

        new InterviewObjDomainService().deleteInterObj(interObj);
    }

    public List<Long> queryFormulatorByListDefaultFilter(Long activityId, Object seq, long flowId) {

        return new InterviewObjDomainService().queryFormulatorByListDefaultFilter(activityId, seq, flowId);

    }

    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, Map<String, List<Long>> handlerInfo) {

        return new InterviewObjDomainService().modifyHandlerAfterStartProcess(dataEntities, handlerInfo);

    }

    public Map<Long, String> getFlowInfoByObjIds(List<Long> objIds) {
        return new InterviewObjDomainService().getFlowInfoByObjIds(objIds);
    }

    /**
     * 查询已确认的考核结果（分数/等级）
     *
     * @param activityId
     * @param perffileId
     * @return java.lang.String
     **/
    public String getAuditedEvaResultByPerffileAndActivity(Long activityId, Long perffileId) {
        //查询活动的考核表
        if (activityId == null || perffileId == null) {
            // A missing activity or perf file id yields an empty string. That is the same value
            // returned when the activity or result is not found, so callers cannot tell these
            // cases apart.
            return "";
        }
        // Only the assess form reference is loaded, and it is used solely to choose the score
        // precision and rounding further down.
        DynamicObject activity = new AssessActivityEntityService().queryOriginalOne("assessform.id", activityId);
        //活动不存在
        if (activity == null) {
            return "";
        }
        // The three conditions are combined with AND on the same filter.
        QFilter filter = new QFilter("perffile", QCP.equals, perffileId);
        filter.and(new QFilter("activity", QCP.equals, activityId));
        filter.and(new QFilter("status", QCP.equals, "C"));
        // Only score and assessleveltext are read from the single returned record.
        DynamicObject evaResultDy = new PerfResultEntityService().queryOriginalOne("score,assessleveltext", new QFilter[]{filter});
        if (evaResultDy != null) {
            Object score = evaResultDy.get("score");
            String assessleveltext = evaResultDy.getString("assessleveltext");
            StringBuilder evaResultSb = new StringBuilder();
            if (score != null) {
                DynamicObject assessformDy = new ActEvalObjDetailApplicationService().queryExecuteAssessForm(activity.getLong("assessform.id"));
                // These defaults, two decimals with half-up rounding, apply when the assess form
                // cannot be loaded.
                int numAccuracy = 2;
                int roundingMode = ScalaTypeEnum.ROUND_HALF_UP.getType();
                if (assessformDy != null) {
                    numAccuracy = assessformDy.getInt("numaccuracy");
                    // The form's scaletype selects the rounding mode through ScalaTypeEnum, and
                    // numaccuracy sets the number of decimals.
                    roundingMode = ScalaTypeEnum.get(assessformDy.getString("scaletype")).getType();
                }
                // The cast requires the stored score to be a BigDecimal. Example: 87.456 with two
                // decimals and half-up rounding becomes 87.46, and toPlainString keeps it out of
                // exponent notation.
                BigDecimal scoreBig = (BigDecimal) score;
                scoreBig = scoreBig.setScale(numAccuracy, roundingMode);
                evaResultSb.append(scoreBig.toPlainString());
            }
            if (HRStringUtils.isNotEmpty(assessleveltext)) {
                // The slash is added only after a score was written. Results therefore read
                // "87.46/A", "87.46" or "A", and an empty string when both parts are missing.
                if (evaResultSb.length() > 0) {
                    evaResultSb.append("/");
                }
                evaResultSb.append(assessleveltext);
            }
            return evaResultSb.toString();
        }
        return "";

    }

    /**
     * Takes an array of role ids, unlike the list taken by queryHandler, and returns the domain
     * service's records unchanged.
     */
    public DynamicObject[] queryFLowRuRoleById(Long[] roleIdList) {
        return new InterviewObjDomainService().queryFLowRuRoleById(roleIdList);
    }

}
