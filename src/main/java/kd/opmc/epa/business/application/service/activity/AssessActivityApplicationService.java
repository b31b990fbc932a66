/*
 * Application-layer facade for assessment activities. Most methods create a new
 * AssessActivityDomainService, AssessFormDomainService or entity service per call and return its
 * result unchanged. A few chain two lookups, going from an activity to its execute scheme,
 * assessment form, score-calculation way or score system. These return null or an empty string
 * when the first lookup finds nothing. The only shared state is a static query helper for the
 * epa_passessnode entity, which queryNode uses.
 */
package kd.opmc.epa.business.application.service.activity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.task.StartActivityUnifiedReleaseTask;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.sdk.annotation.SdkDeprecated;

public class AssessActivityApplicationService {

    /**
     * Built once and shared by all instances of this class. It is used only by queryNode to read
     * epa_passessnode rows.
     */
    private static final HRBaseServiceHelper PASS_NODE_SERVICE = new HRBaseServiceHelper("epa_passessnode");

    /**
     * Marked SdkDeprecated, but it still resolves the instance through ServiceFactory.
     */
    @SdkDeprecated
    public static AssessActivityApplicationService getInstance() {
        return ServiceFactory.getService(AssessActivityApplicationService.class);
    }
    /**
     * 查询普通薪酬规则
     * @param pk
     * @return
     */
    public DynamicObject queryNormalConfigByPk(Long pk) {
        // These three rule queries go through AssessFormDomainService rather than the activity
        // domain service.
        return new AssessFormDomainService().queryNormalConfigByPk(pk);
    }
    /**
     * 查询加减分薪酬规则
     * @param pk
     * @return
     */
    public DynamicObject queryPlusMinusConfigByPk(Long pk) {
        return new AssessFormDomainService().queryPlusMinusConfigByPk(pk);
    }
    /**
     * 查询附加薪酬规则
     * @param pk
     * @return
     */
    public DynamicObject queryAttachConfigByPk(Long pk) {
        return new AssessFormDomainService().queryAttachConfigByPk(pk);
    }

    /**
     * 查询方案内置考核系统评分体系
     * @param scoreSystemId 评分体系Id
     * @return 评分体系单据
     */
    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        return new AssessActivityDomainService().queryScoreSystemById(scoreSystemId);
    }

    /**
     * 根据ID查询绩效等级
     * @param perfLevelById 绩效等级id
     * @return 绩效等级
     */
    public DynamicObject queryPerfLevelById(Long perfLevelById) {
        return new AssessActivityDomainService().queryPerfLevelById(perfLevelById);
    }

    /**
     * 查看是否配置关键指标
     * @param instanceId 评估对象实例id
     * @return 是否取数类型
     */
    public String validateAssessTableIndicatorReq(Long instanceId, DynamicObject indicatorType) {
        return new AssessActivityDomainService().validateAssessTableIndicatorReq(instanceId, indicatorType);
    }

    /**
     * 查询一个考核活动
     *
     * @param pk
     * @return
     */
    public DynamicObject queryOne(Object pk) {
        // Takes an Object key, so the id type is left to the domain service.
        return new AssessActivityDomainService().queryOne(pk);
    }

    /**
     * 查询考核活动的考核方案
     *
     * @param pk
     * @return
     */
    public DynamicObject loadAssessFrom(Object pk) {
        return new AssessActivityDomainService().loadAssessFrom(pk);
    }

    /**
     * 查询活动对应的考核方案对象
     *
     * @param ids
     * @return
     */
    public Map<Long, DynamicObject> getAssessFromByActivityIds(List<Long> ids) {
        return new AssessActivityDomainService().getAssessFromByActivityIds(ids);
    }

    /**
     * 更新考核活动
     *
     * @param activityDynObj
     * @return
     */
    public Object updateActivityDynObj(DynamicObject activityDynObj) {
        return new AssessActivityDomainService().updateActivityDynObj(activityDynObj);
    }

    public DynamicObject[] queryByIds(List<Long> ids) {
        return new AssessActivityDomainService().queryByIds(ids);
    }

    public String[] getBatchNumber(int size) {
        // Requests size batch numbers in one call, so a group of new activities can be numbered
        // together.
        return new AssessActivityDomainService().getBatchNumber(size);
    }

    public void saveActivity(DynamicObject[] dys) {
        new AssessActivityDomainService().saveActivity(dys);
    }

    public List<Long> queryAssessGroupId(long scopeId) {
        return new AssessActivityDomainService().queryAssessGroupId(scopeId);
    }

    public DynamicObject[] queryListByScopeIdList(List<Long> scopeIdList){
        // Queries assessment groups directly through AssessGroupEntityService instead of the
        // activity domain service.
        return  new AssessGroupEntityService().queryListByScopeIdList(scopeIdList);
    }

    public String getTips(String formId, String key, DynamicObject dy) {
        return new AssessActivityDomainService().getTips(formId, key, dy);
    }

    public void deleteActivity(List<Object> pkIds) {
        new AssessActivityDomainService().deleteActivity(pkIds);
    }

    public void deleteAssessTable(DynamicObject areaReg, long instanceId) {
        new AssessActivityDomainService().deleteAssessTable(areaReg, instanceId);
    }

    public DynamicObject queryTimmTag(long pkId) {
        return new AssessActivityDomainService().queryTimmTag(pkId);
    }

    public DynamicObject[] queryTimeTagArr(List<Long> timeTagIdList) {
        return new AssessActivityDomainService().queryTimeTagArr(timeTagIdList);
    }

    /**
     *
     * @param schemeId
     * 根据schemeId去查询关联的活动
     * @return
     */
    public DynamicObject[] queryActivityBySchemeId(Long schemeId) {
        return new AssessActivityDomainService().queryActivityBySchemeId(schemeId);
    }

    public DynamicObject[] queryActivityArrBySchemeId(long schemeId, long assessScopeId) {
        return new AssessActivityDomainService().queryActivityArrBySchemeId(schemeId,assessScopeId);
    }

    public DynamicObject[] queryGenInstance(Set<Long> areaInstanceIds) {
        return new AssessActivityDomainService().queryGenInstance(areaInstanceIds);
    }

    public DynamicObject[] queryObjGenInstance(Set<Long> areaInstanceIds) {
        return new AssessActivityDomainService().queryObjGenInstance(areaInstanceIds);
    }


    /**
     * 下发
     *
     * @param activityId
     * @param evaluationObj
     * @return 下发结果
     */
    public Tuple<String, String> startActivityUnifiedRelease(Long activityId, List<DynamicObject> evaluationObj, StartActivityUnifiedReleaseTask task) {
        // The release task object is handed to the domain service along with the evaluation
        // objects. The returned pair of strings is passed back as given.
        return new AssessActivityDomainService().startActivityUnifiedRelease(activityId, evaluationObj, task);
    }


    public boolean checkEndAssessStatus(Long activityId) {
        return new AssessActivityDomainService().checkEndAssessStatus(activityId);
    }

    public void endActivity(Long activityId) {
        new AssessActivityDomainService().endActivity(activityId);
    }

    public void fileActivity(DynamicObject[] dynamicObjects, Long activityId) {
        // Two fileActivity overloads exist: this one also passes the activity's dynamic objects,
        // while the one further down takes only the activity id.
        new AssessActivityDomainService().fileActivity(dynamicObjects,activityId);
    }

    /**
     *
     * 根据考核年度查询执行方案
     *
     * */
    public DynamicObjectCollection queryExecuteSchemeByPeriod(String assessYear) {
        return new AssessActivityDomainService().queryExecuteSchemeByPeriod(assessYear);
    }

    public DynamicObject getExecuteSchemeById(Long id) {
        return new AssessActivityDomainService().getExecuteSchemeById(id);
    }

    public DynamicObject querySchemeById(long schemeId){
        return new AssessActivityDomainService().getSchemeById(schemeId);
    }

    public DynamicObject loadSingleWorkFlow(long workFlowId){
        // Loads a single performance workflow directly through PerfWorkFlowEntityService.
        return new PerfWorkFlowEntityService().loadSingle(workFlowId);
    }

    public DynamicObject[] queryWorkFlowArr(List<Long> workFlowIdList){
        // Loads every workflow whose id is in the list in one query, selecting only the entry rows
        // with their node and isshow fields.
        return new PerfWorkFlowEntityService().query("entryentity,entryentity.node,entryentity.isshow", new QFilter("id","in",workFlowIdList).toArray());
    }
    public DynamicObject queryDefaultGroup(Long schemeId){
        return new AssessGroupEntityService().queryDefaultGroup(schemeId);
    }

    public DynamicObject[] queryAssessGroupArr(long schemeId, long objectScopeId){
        return new AssessGroupEntityService().queryAssessGroupArr(schemeId,objectScopeId);
    }

    public DynamicObject queryExecuteSchemeById(Long activityId){
        DynamicObject activityDy = new AssessActivityDomainService().queryActivity(activityId);
        // Reads the id of the referenced execute scheme. A value of 0 means no scheme is set,
        // which gives null without a second query.
        long exeSchemeId = activityDy.getLong("executescheme.id");
        if(exeSchemeId == 0){
            return null;
        }
        return new ExecuteSchemeEntityService().queryExecuteSchemeById(exeSchemeId);
    }

    public DynamicObject genEmptyAssessActivityDynObj(){
        return new AssessActivityDomainService().genEmptyAssessActivityDynObj();
    }

    public DynamicObject queryPerfWorkFlow(Long activityId) {
        return  new AssessActivityDomainService().queryPerfWorkFlow(activityId);
    }

    public DynamicObject queryCustomConfigByPk(Long pk) {
        return new AssessFormDomainService().queryCustomConfigByPk(pk);
    }

    public boolean isExistActivityByExecuteSchemeId(long executeSchemeId,Date year, long activityId){
        // The scheme id, year and activity id all go to the domain service unchanged.
        return new AssessActivityDomainService().isExistActivityByExecuteSchemeId(executeSchemeId, year, activityId);
    }

    public DynamicObject[] queryActivityByExecuteSchemeIdList(List<Long> executeSchemeIdList, Date year){
       return new AssessActivityDomainService().queryActivityByExecuteSchemeIdList(executeSchemeIdList, year);
    }

    public DynamicObject[] queryAssessSchemeArr(List<Long> executeSchemeIdList){
        return new ExecuteSchemeEntityService().queryAssessSchemeArr(executeSchemeIdList);
    }
    public DynamicObject[] queryNode(List<Long> pkValue) {
        String selector = "node.id";
        // Only node.id is selected, so each returned row carries just the node reference of an
        // epa_passessnode record whose id is in pkValue.
        return PASS_NODE_SERVICE.query(selector, new QFilter[] { new QFilter("id", "in", pkValue) });
    }
    public DynamicObject queryAssessFormByActId(Long activityId) {
        return new AssessActivityDomainService().queryAssessFormByActId(activityId);
    }

    public String queryAssFormatByActId(Long activityId) {
        DynamicObject assessFormDy = new AssessActivityDomainService().queryAssessFormByActId(activityId);
        // An activity without an assessment form yields an empty string rather than null.
        if (ObjectUtils.isEmpty(assessFormDy)) {
            return "";
        }

        // The form's scorecalcway field is returned as its stored string value.
        return assessFormDy.getString("scorecalcway");
    }


    public DynamicObject queryScoreSystemByActId(long activityId){
        DynamicObject assessFormDy = new AssessActivityDomainService().queryAssessFormByActId(activityId);
        // Returns null when the activity has no assessment form.
        if (ObjectUtils.isEmpty(assessFormDy)) {return null;}
        // The form's scoresystem reference id is used for the second lookup through
        // ScoreSystemEntityService.
        return new ScoreSystemEntityService().queryOne(assessFormDy.getLong("scoresystem.id"));
    }

    public boolean checkSumRecord(Long activityId){
        return new AssessActivityDomainService().checkSumRecord(activityId);
    }

    public DynamicObject queryAssessFormByActivityId(Long activityId) {
        // Separate from queryAssessFormByActId above. Both take an activity id but call different
        // domain methods.
        return new AssessActivityDomainService().queryAssessFormByActivityId(activityId);
    }

    public void fileActivity(Long activityId){
        // Overload that files by activity id alone.
        new AssessActivityDomainService().fileActivity(activityId);
    }

    public boolean isInterValValidOfSUM(BigDecimal indCtrScore, Long interValScoreId) {
        // Both the score and the interval record id are passed to the domain service, which
        // decides validity for the sum case.
        return new AssessActivityDomainService().isInterValValidOfSUM(indCtrScore, interValScoreId);
    }

    public boolean isInterValValidOfWeight(Long interValScoreId,long scoreSystemId)
    {
        // Weight counterpart of the check above, which also needs the score system id.
        return new AssessActivityDomainService().isInterValValidOfWeight(interValScoreId,scoreSystemId);
    }

}
