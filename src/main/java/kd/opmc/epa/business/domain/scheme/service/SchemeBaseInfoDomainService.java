/*
 * Reads and maintains scheme header data and answers organization questions for schemes. Plain
 * queries delegate to the scheme entity service with fixed field lists. Organization lookups go
 * through the batch admin-org service, which returns one map per subordinate org, keyed orgId, as
 * of the current date. Tip text comes from the tip service for the epa_scheme entity.
 * queryOrgIsExistEvalObjInAct combines these steps: it gathers the scheme's activity ids, builds
 * the chosen org set, and asks whether any activity evaluation object falls inside it.
 * deleteSchemeInfoById clears the child tables that reference the given schemes.
 */
package kd.opmc.epa.business.domain.scheme.service;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssignManagerEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ObjectScopeEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.SchemeBaseInfoEntityService;
import kd.opmc.pbs.business.external.haos.IHAOSBatchAdminOrgInfoQueryService;
import kd.opmc.pbs.business.external.haos.impl.HAOSBatchAdminOrgInfoQueryServiceImpl;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;
import kd.opmc.pbs.business.external.hrcs.impl.HRCSTipServiceImpl;

public class SchemeBaseInfoDomainService {

    public static SchemeBaseInfoDomainService getInstance(){
        return ServiceFactory.getService(SchemeBaseInfoDomainService.class);
    }

    public DynamicObject[] queryListBySchemeId(String selectFields,Long schemeId) {
        return new SchemeBaseInfoEntityService().queryListBySchemeId(selectFields,schemeId);
    }

    public void save(DynamicObject[] saveDatas){
        new SchemeBaseInfoEntityService().save(saveDatas);
    }

    public DynamicObject[] queryListBySchemeId( Long schemeId) {
        return new SchemeBaseInfoEntityService().queryListBySchemeId(schemeId);
    }

    public DynamicObject queryOneById(Long schemeId) {
        // Loads only the id, creating org, admin org and scheme status; querySchemeByIds uses the
        // same list, so single and batch results have the same shape.
        String selectField = "id, createorg, adminorg,schstatus";
        return new SchemeBaseInfoEntityService().queryOneById(selectField, schemeId);
    }

    public DynamicObject[] querySchemeByIds(List<Long> schemeIds) {
        String selectField = "id, createorg, adminorg,schstatus";
        return new SchemeBaseInfoEntityService().queryByIds(selectField, schemeIds);
    }

    //获取参数体检返回的错误提示信息
    public String getTips(String key, DynamicObject checkRuleParam){
        IHRCSTipService tipService = new HRCSTipServiceImpl();
        // The scheme entity name and the caller's key select the tips, and the rule parameter
        // object is passed through unchanged.
        List<String> tips = tipService.getTips("epa_scheme", key, checkRuleParam);
        // Only the first tip is returned; when none come back the result is an empty string rather
        // than null.
        if(!ObjectUtils.isEmpty(tips)) {
            return  tips.get(0);
        }else{
            return "";
        }
    }

    //获取组织的所有下级组织（包括自己）
    public List<Long> getAllOrgIds(long id) {
        // The batch service takes a list, so the single id is wrapped in a one-element list.
        List<Long> list = Collections.singletonList(id);
        //批量调用接口获取下级组织
        IHAOSBatchAdminOrgInfoQueryService adminOrgInfoQueryService = new HAOSBatchAdminOrgInfoQueryServiceImpl();
        // Subordinates are resolved as of the current date, so the result reflects today's org
        // structure.
        List<Map<String,Object>> resultList =  adminOrgInfoQueryService.batchGetAllSubOrg(list, new Date());
        // Each map's orgId value is cast to Long; the order follows the service's result.
        return resultList.stream().map(map -> (Long) map.get("orgId")).collect(Collectors.toList());
    }

    public DynamicObject queryOrgEntryById(Long schemeId) {
        return new SchemeBaseInfoEntityService().queryOneById("id,orgbasedata,iscontainlower",schemeId);
    }

    public DynamicObject queryCycleInfoById(Long schemeId) {
        return new SchemeBaseInfoEntityService().queryOneById("id,cycletype,startyear,endyear,starttimetag," +
                "endtimetag,isperiodassess,periodconfentity.pcycletype", schemeId);
    }
    /**
     * 判断方案的组织范围是否存在活动的参与对象范围
     */
    public boolean queryOrgIsExistEvalObjInAct(Long pkValue, Long orgId, boolean isContainCur, boolean isContainLower) {
        // A scheme with no activities yields an empty id set, which is still passed to the
        // existence query.
        DynamicObject[] activities = new AssessActivityDomainService().queryActivityBySchemeId(pkValue);
        Set<Long> actIds = Arrays.stream(activities).map(act -> act.getLong("id")).collect(Collectors.toSet());
        // Example: orgId 100 with subordinates 101 and 102 gives {100, 101, 102}; with
        // isContainCur false, 100 is removed, leaving {101, 102}. When isContainLower is false
        // only orgId itself is checked, and isContainCur has no effect.
        if(isContainLower){
            List<Long> orgIds = Collections.singletonList(orgId);
            IHAOSBatchAdminOrgInfoQueryService adminOrgInfoQueryService = new HAOSBatchAdminOrgInfoQueryServiceImpl();
            List<Map<String,Object>> resultList =  adminOrgInfoQueryService.batchGetAllSubOrg(orgIds, new Date());
            // Collecting into a set collapses duplicates and lets the org itself be removed on the
            // next step.
            Set<Long> lowerOrgIdSet = resultList.stream().map(map -> (Long) map.get("orgId")).collect(Collectors.toSet());
            if(!isContainCur) {
                lowerOrgIdSet.remove(orgId);
            }
            return new ActivityEvaluationObjectEntityService().queryExistsByActAndOrg(actIds, lowerOrgIdSet);
        }
        return new ActivityEvaluationObjectEntityService().queryExistsByActAndOrg(actIds, Sets.newHashSet(orgId));
    }

    public DynamicObject[] querySchemePeriodCycle(List<Long> idList) {
        // Loads only the period cycle type for the rows whose id is in the given list.
        QFilter idFilter = new QFilter("id", "in", idList);
        DynamicObject[] schemeCycleInfo = new SchemeBaseInfoEntityService().query("pcycletype", new QFilter[]{idFilter});
        return schemeCycleInfo;
    }
    /**
     * 根据方案Id批量删除方案相关表中的数据
     */
    public void deleteSchemeInfoById(List<Long> deleteIdList){
        // One filter on the scheme reference is shared by all four deletes, which remove scopes,
        // groups, manager assignments and assessment objects in that order. The scheme rows
        // themselves are not deleted here.
        QFilter filter = new QFilter("scheme", "in", deleteIdList);
        new ObjectScopeEntityService().deleteByFilter(new QFilter[]{filter});
        new AssessGroupEntityService().deleteByFilter(new QFilter[]{filter});
        new AssignManagerEntityService().deleteByFilter(new QFilter[]{filter});
        new AssessObjectEntityService().deleteByFilter(new QFilter[]{filter});

    }

    public DynamicObject[] query(String selectors, QFilter[] queryFilters, String order) {
        return new SchemeBaseInfoEntityService().query(selectors, queryFilters, order);
    }

    public DynamicObject queryOne(String selector, Long schemeId) {
        return new SchemeBaseInfoEntityService().queryOne(selector, schemeId);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String periodconfentity) {
        // Creates an empty row of the entry named by the argument, for the caller to fill and
        // attach to a scheme.
        return new SchemeBaseInfoEntityService().generateEmptyEntryDynamicObject(periodconfentity);
    }

    public DynamicObject[] getSchemeArrBySchemeIdList(List<Long> schemeIdList) {
        // Loads the name, status, period-assessment flag and period configuration entries for a
        // batch of ids; toArray turns the single filter into the array the query expects.
        return new SchemeBaseInfoEntityService().query("id,name,schstatus,isperiodassess,periodconfentity", new QFilter("id", "in", schemeIdList).toArray());
    }

}
