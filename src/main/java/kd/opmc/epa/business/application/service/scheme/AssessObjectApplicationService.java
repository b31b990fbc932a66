/*
 * Gives callers one entry point for assessment-object work: saving objects for a scheme and
 * activity, resolving the objects an activity covers, reading performance files, fetching
 * sub-organizations, counting and deleting. Nearly every method forwards to a new
 * AssessObjectDomainService. queryListByActivity alone combines steps: it first finds assessment
 * groups through AssessGroupEntityService, then loads objects by those group ids. No state is kept
 * between calls.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.service.AssessObjectDomainService;

/**
 * 方案考核对象应用服务
 */
public class AssessObjectApplicationService {
    public static AssessObjectApplicationService getInstance() {
        return ServiceFactory.getService(AssessObjectApplicationService.class);
    }

    /**
     * 批量保存考核对象
     */
    public void save(DynamicObject[] dataEntities) {
        new AssessObjectDomainService().save(dataEntities);
    }

    /**
     * saveAssessObject and saveAssessObjectWithInput take the same arguments and both return the
     * array produced by the domain service. Which one is called decides which domain save path
     * runs.
     */
    public DynamicObject[] saveAssessObject(Long schemeId, DynamicObjectCollection assessObject, DynamicObject activity) {
        return new AssessObjectDomainService().saveAssessObject(schemeId, assessObject, activity);
    }

	public DynamicObject[] saveAssessObjectWithInput(Long schemeId, DynamicObjectCollection assessObject, DynamicObject activitiyDy) {
        return new AssessObjectDomainService().saveAssessObjectWithInput(schemeId, assessObject, activitiyDy);
	}

    /**
     * 通过考核活动查询对应的评价对象
     */
    public DynamicObject[] queryListByActivity(DynamicObject activityDynObj) {
        // Reads scheme.id and executescheme.assessscope.id from the activity, so the activity
        // object has to carry both. They are passed to queryAssessGroupArr to find the groups for
        // the scheme's execution-plan assessment scope.
        long schemeId = activityDynObj.getLong("scheme.id");
        long executeSchemeAssessScopeId = activityDynObj.getLong("executescheme.assessscope.id");
        DynamicObject[] assessGroupArr = new AssessGroupEntityService().queryAssessGroupArr(schemeId, executeSchemeAssessScopeId);
        // Only the group ids are kept. If no groups are found, an empty list is still passed on,
        // and what comes back in that case depends on the domain query.
        List<Long> assessGroupIdList = Arrays.stream(assessGroupArr).map(assessGroupDynObj -> assessGroupDynObj.getLong("id")).collect(Collectors.toList());
        return new AssessObjectDomainService().queryListByAssessGroupIdList(assessGroupIdList);
    }

    /**
     * 通过考核方案查询绩效档案信息
     */
    public DynamicObject[] queryPerffileBySchemeId(Long schemeId) {
        return new AssessObjectDomainService().queryPerffileBySchemeId(schemeId);
    }

    /**
     * 通过绩效档案ID查询绩效档案信息
     */
    public DynamicObject[] getPerffileListByIds(List<Long> ids) {
        return new AssessObjectDomainService().getPerffileListByIds(ids);
    }

    public DynamicObject generateEmpty() {
        return new AssessObjectDomainService().generateEmpty();
    }



    public DynamicObject[] loadDynamicObjectArrayByIds(Object[] ids) {
        return new AssessObjectDomainService().loadDynamicObjectArrayByIds(ids);
    }


    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIdList, Date planDate) {
        return new AssessObjectDomainService().batchGetAllSubOrg(orgIdList, planDate);
    }

    public DynamicObject[] queryListByIds(List<Long> ids) {
        return new AssessObjectDomainService().queryListByIds(ids);
    }

    /**
     * delOrg maps an org id to a Boolean flag. Both the flag's meaning and which of the scheme's
     * objects are removed are decided by the domain service.
     */
    public void deleteAssObjByOrgNSchemeId(long schemeId, Map<Long, Boolean> delOrg) {
        new AssessObjectDomainService().deleteAssObjByOrgNSchemeId(schemeId,delOrg);
    }

    /**
     * Takes the same argument shape as the method above but forwards to the domain's deletion for
     * lower-level orgs.
     */
    public void deleteOrgLowerAssObjByOrgNSchemeId(Long schemeId, Map<Long, Boolean> orgMap) {
        new AssessObjectDomainService().deleteOrgLowerAssObjByOrgNSchemeId(schemeId,orgMap);
    }

    public DynamicObject[] queryAllObjByIds(List<Long> ids) {
        return new AssessObjectDomainService().queryAllObjByIds(ids);
    }

    /**
     * countNoJoinObj and countJoinObj take the same filter list and differ only in which domain
     * count they call.
     */
    public int countNoJoinObj(List<QFilter> dataFilters) {
        return  new AssessObjectDomainService().countNoJoinObj(dataFilters);
    }

    public int countJoinObj(List<QFilter> dataFilters) {
        return   new AssessObjectDomainService().countJoinObj(dataFilters);
    }


    public void deleteAssessObjectByPerfFileIdList(long schemeId, List<Long> perfileIdList) {
        new AssessObjectDomainService().deleteAssessObjectByPerfFileIdList(schemeId, perfileIdList);
    }


    public DynamicObject[] queryByFilters(QFilter[] qFilters) {
        return new AssessObjectDomainService().queryByFilters(qFilters);
    }
}
