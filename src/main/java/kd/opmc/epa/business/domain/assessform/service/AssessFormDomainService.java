/*
 * Domain service of the assessment form (epa_assessform) for the reads its callers need: the score
 * system, the form itself and the score system setting go to AssessFormEntityService; the area
 * configurations a form points to (normal, plus/minus, attachment, custom and sum) go to
 * AssessRuleDomainService; calculateLevel loads the form and grades a score against its sum
 * performance level through AssessRuleDomainService.calculateLevel. It keeps no state.
 */
package kd.opmc.epa.business.domain.assessform.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;

public class AssessFormDomainService {

    public static AssessFormDomainService getInstance() {
        return ServiceFactory.getService(AssessFormDomainService.class);
    }

    /**
     * 查询考核表的评分设置（计分方式、区域配置分录、评分体系）
     */
    public DynamicObject queryScoreSystemByAssessForm(Long assessFormId) {
        return new AssessFormEntityService().queryScoreSystemByAssessForm(assessFormId);
    }

    /**
     * 查询考核表（人员信息、汇总配置、等级、精度等）
     */
    public DynamicObject queryAssessForm(long assessFormId) {
        return new AssessFormEntityService().queryAssessForm(assessFormId);
    }

    /**
     * 查询考核表内置的评分体系
     */
    public DynamicObject queryScoreSystem(Long assessFormId) {
        return new AssessFormEntityService().queryScoreSystem(assessFormId);
    }

    public DynamicObject queryNormalConfigByPk(Long pk) {
        return new AssessRuleDomainService().queryNormalConfigByPk(pk);
    }

    public DynamicObject queryPlusMinusConfigByPk(Long pk) {
        return new AssessRuleDomainService().queryPlusMinusConfigByPk(pk);
    }

    public DynamicObject queryAttachConfigByPk(Long pk) {
        return new AssessRuleDomainService().queryAttachConfigByPk(pk);
    }

    public DynamicObject queryCustomConfigByPk(Long pk) {
        return new AssessRuleDomainService().queryCustomConfigByPk(pk);
    }

    public DynamicObject querySumConfigByPk(Long pk) {
        return new AssessRuleDomainService().querySumConfigByPk(pk);
    }

    /**
     * 根据考核表的评分体系与汇总等级，把分数换算为等级；queryAssessForm 带出 scoresystem 与
     * sumperflevel，正是 AssessRuleDomainService.calculateLevel 读取的两个字段。
     */
    public String calculateLevel(Long assessFormId, BigDecimal score) {
        return new AssessRuleDomainService().calculateLevel(queryAssessForm(assessFormId), score);
    }
}
