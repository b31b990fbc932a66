/*
 * Application-layer facade for assessment calculation rules: normal, plus-minus, attach, sum,
 * employee-info and custom configs, plus area registrations. Each method creates a fresh
 * AssessRuleDomainService and returns its result unchanged, so the class holds no state and calls
 * need no particular order. The one exception is queryScoreSystem, which goes through
 * AssessFormDomainService instead. Callers reach the shared instance through getInstance, which
 * ServiceFactory resolves.
 */
package kd.opmc.epa.business.application.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * AssessProcessConstants is implemented here, but none of its members are referenced in this
 * class.
 */
public class AssessRuleApplicationService implements AssessProcessConstants {

    /**
     * Returns whatever instance ServiceFactory holds for this class. Every method builds its own
     * domain service per call, so any instance behaves the same.
     */
    public static AssessRuleApplicationService getInstance() {
        return ServiceFactory.getService(AssessRuleApplicationService.class);
    }


    /**
     * 创建默认的基础薪酬规则
     *
     * @param assessFormDynObj
     * @return
     */
    public Long getDefaultNormalConf(DynamicObject assessFormDynObj, Object areaName, ScoreCalcWayEnum scoreCalcWayEnum, EvalWayEnum evalWayEnum) {
        // The two enums and the area name are passed through unchanged. The rule is built by the
        // domain service, and only its id comes back.
        return new AssessRuleDomainService().getDefaultNormalConf(assessFormDynObj, areaName, scoreCalcWayEnum, evalWayEnum);
    }

    /**
     * 创建默认的基础薪酬规则，批量
     *
     * @param assessFormDynObj
     * @return
     */
    public Object[] getDefaultNormalConfArr(DynamicObject assessFormDynObj, Map<Long, Object> normalAreaNameAndNewIdMap, ScoreCalcWayEnum scoreCalcWayEnum, EvalWayEnum evalWayEnum) {
        // Batch counterpart of getDefaultNormalConf, taking a map keyed by Long instead of a
        // single area name. The array is returned exactly as the domain service builds it.
        return new AssessRuleDomainService().getDefaultNormalConfArr(assessFormDynObj, normalAreaNameAndNewIdMap, scoreCalcWayEnum, evalWayEnum);
    }

    /**
     * 创建默认的浮动薪酬加减分数规则
     *
     * @param areaName
     * @return
     */
    public Long getDefaultPlusMinusConf(Object areaName) {
        // Overload without an assessment form. The two-argument version below also hands the form
        // to the domain service.
        return new AssessRuleDomainService().getDefaultPlusMinusConf(areaName);
    }

    /**
     * 创建默认的浮动薪酬加减分数规则
     *
     * @param areaName
     * @return
     */
    public Long getDefaultPlusMinusConf(DynamicObject assessFormDynObj, Object areaName) {
        return new AssessRuleDomainService().getDefaultPlusMinusConf(assessFormDynObj, areaName);
    }


    /**
     * 创建默认的附加薪酬规则
     *
     * @param areaName
     * @return
     */
    public Long getDefaultAttachConf(Object areaName) {
        // Only the area name is passed, so the default attach rule does not depend on any
        // assessment form.
        return new AssessRuleDomainService().getDefaultAttachConf(areaName);
    }


    /**
     * 创建默认的合计薪酬规则
     *
     * @param isSetSumPerfLevel
     * @return
     */
    public Long getDefaultSumConf(boolean isSetSumPerfLevel, EvalWayEnum evalWayEnum) {
        // The flag and the evaluation way are the only inputs. No area name or form is involved in
        // building the default sum rule.
        return new AssessRuleDomainService().getDefaultSumConf(isSetSumPerfLevel, evalWayEnum);
    }


    /**
     * 创建默认的考核指标规则
     *
     * @return
     */
    public Long getDefaultEmpInfoConf(){
        // Takes no arguments, so the default employee-info rule depends on no form or area.
        return new AssessRuleDomainService().getDefaultEmpInfoConf();
    }


    /**
     * 创建默认的自定义规则
     *
     * @param areaName
     * @return
     */
    public Long getDefaultCustomConf(Object areaName) {
        return new AssessRuleDomainService().getDefaultCustomConf(areaName);
    }

    /**
     * 根据主键查询分区注册的所有表
     *
     * @param pk
     * @return
     */
    public DynamicObject queryAreaRegByPk(Long pk) {
        // Returns the area registration loaded by the domain service for this id, with no extra
        // processing here.
        return new AssessRuleDomainService().queryAreaRegByPk(pk);
    }


    /**
     * 根据主键查询基本薪酬计算规则
     *
     * @param pk
     * @return
     */
    public DynamicObject queryNormalConfigByPk(Long pk) {
        return new AssessRuleDomainService().queryNormalConfigByPk(pk);
    }

    /**
     * 根据基本薪酬计算规则ID复制单据
     *
     * @param pk
     * @return
     */
    public Long copyNormalConfigByPk(Long pk) {
        // Copy methods return the id of the new copy as a Long, while the matching query methods
        // return the loaded DynamicObject.
        return new AssessRuleDomainService().copyNormalConfigByPk(pk);
    }


    /**
     * 根据主键查询自定义计算规则
     *
     * @param pk
     * @return
     */
    public DynamicObject queryCustomConfigByPk(Long pk) {
        return new AssessRuleDomainService().queryCustomConfigByPk(pk);
    }

    /**
     * 根据基本薪酬规则ID批量查询
     *
     * @param idColl
     * @return
     */
    public DynamicObject[] queryNormalConfigByIds(Collection<Long> idColl) {
        // Batch lookup by a collection of ids. Ordering and the handling of missing ids are left
        // to the domain service.
        return new AssessRuleDomainService().queryNormalConfigByIds(idColl);
    }


    /**
     * 更新基本薪酬规则配置
     *
     * @param normalConfigArr
     */
    public void updateNormalConfigArr(DynamicObject[] normalConfigArr) {
        // Hands the whole array to updateNormalConfig in one call; the Arr suffix exists only on
        // this facade method.
        new AssessRuleDomainService().updateNormalConfig(normalConfigArr);
    }

    /**
     * 更新浮动薪酬加减分规则配置
     *
     * @param plusMinusConfig
     */
    public void updatePlusMinusConfig(DynamicObject plusMinusConfig) {
        // Single-object update, unlike the array form used for normal configs above.
        new AssessRuleDomainService().updatePlusMinusConfig(plusMinusConfig);
    }

    /**
     * 查询所有自定义薪酬分区
     *
     * @return
     */
    public DynamicObject[] queryCustomAreaAllFields() {
        // Has no filter argument, so every custom area is returned as the domain service loads it.
        return new AssessRuleDomainService().queryCustomAreaAllFields();
    }

    /**
     * 根据ID查询浮动薪酬加减分规则配置
     *
     * @param pk
     * @return
     */
    public DynamicObject queryPlusMinusConfigByPk(Long pk) {
        return new AssessRuleDomainService().queryPlusMinusConfigByPk(pk);
    }


    /**
     * 根据浮动薪酬加减分规则配置ID复制单据
     *
     * @param pk
     * @return
     */
    public Long copyPlusMinusConfigByPk(Long pk) {
        // Returns the id of the copied plus-minus config rather than the copy itself.
        return new AssessRuleDomainService().copyPlusMinusConfigByPk(pk);
    }

    /**
     * 根据主键查询附加分规则
     *
     * @param pk
     * @return
     */
    public DynamicObject queryAttachConfigByPk(Long pk) {
        return new AssessRuleDomainService().queryAttachConfigByPk(pk);
    }


    /**
     * 根据附加分规则ID复制附加分薪酬前台页面
     *
     * @param pk
     * @return
     */
    public Long copyAttachConfigByPk(Long pk) {
        // Same copy pattern as the other rule types: the new record's id is returned.
        return new AssessRuleDomainService().copyAttachConfigByPk(pk);
    }

    /**
     * 根据主键查询合计规则
     *
     * @param pk
     * @return
     */
    public DynamicObject querySumConfigByPk(Long pk) {
        return new AssessRuleDomainService().querySumConfigByPk(pk);
    }


    /**
     * 根据合计薪酬规则ID复制单据
     *
     * @param pk
     * @return
     */
    public Long copySumConfigByPk(Long pk) {
        // Returns the id of the copied sum config.
        return new AssessRuleDomainService().copySumConfigByPk(pk);
    }


    /**
     * 根据自定义薪酬规则ID复制单据
     *
     * @param pk
     * @return
     */
    public Long copyCustomConfigByPk(Long pk) {
        // Returns the id of the copied custom config.
        return new AssessRuleDomainService().copyCustomConfigByPk(pk);
    }

    /**
     * 根据主键查询考核指标规则
     *
     * @param pk
     * @return
     */
    public DynamicObject queryEmpInfoConfigByPk(Long pk) {
        return new AssessRuleDomainService().queryEmpInfoConfigByPk(pk);
    }

    /**
     * 根据考核指标规则ID复制单据
     *
     * @param pk
     * @return
     */
    public Long copyEmpInfoConfigByPk(Long pk) {
        // Returns the id of the copied employee-info config.
        return new AssessRuleDomainService().copyEmpInfoConfigByPk(pk);
    }


    /**
     * 根据字段查询分区下的配置字段
     * @param areaPk 分区ID
     * @param numberList 动态配置字段
     * @return
     */
    public DynamicObject[] queryRelatedFields(Long areaPk ,List<String> numberList) {
        // Both the area id and the field numbers are passed through; any filtering by them happens
        // in the domain service.
        return new AssessRuleDomainService().queryRelatedFields(areaPk,numberList);
    }


    /**
     * Returns a DynamicObjectCollection rather than an array, unlike most queries in this class.
     */
    public DynamicObjectCollection queryAssFlowByRule(Long ruleId) {
        return new AssessRuleDomainService().queryAssFlowByRule(ruleId);
    }

    /**
     * Takes a primitive long, so a null id fails at the caller's unboxing and never reaches the
     * domain service.
     */
    public DynamicObject getAreaRegFieldBy(long areaRegFieldId) {
        return new AssessRuleDomainService().getAreaRegFieldBy(areaRegFieldId);
    }


    /**
     * 查询考核方案内置的评分体系
     * @param assessFormId 考核方案ID
     * @return 评分体系
     */
    public DynamicObject queryScoreSystem(Long assessFormId) {
        // The score system is looked up by assessment form id through the form domain service, not
        // the rule domain service.
        AssessFormDomainService assessFormDomainService = new AssessFormDomainService();
        return assessFormDomainService.queryScoreSystem(assessFormId);
    }
}
