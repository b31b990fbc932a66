/*
 * Acts as the application-layer front for assessment schemes: saving, lookups by id or filter,
 * cycle and org-entry reads, tip text for an operation, org checks and deletion. Each method
 * builds a new SchemeBaseInfoDomainService and returns its result unchanged. The class therefore
 * keeps no state, and its methods can be called in any order.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.service.SchemeBaseInfoDomainService;

/**
 * 考核方案应用服务
 */
public class AssessSchemeApplicationService {
    public static AssessSchemeApplicationService getInstance() {
        return ServiceFactory.getService(AssessSchemeApplicationService.class);
    }

    /**
     * 批量保存考核方案
     */
    public void save(DynamicObject[] dataEntities) {
        new SchemeBaseInfoDomainService().save(dataEntities);
    }

    /**
     * 通过ID查询考核方案
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        // Although it shares a description with queryOneById, this method returns an array, while
        // queryOneById returns a single object for the same id.
        return new SchemeBaseInfoDomainService().queryListBySchemeId(schemeId);
    }

    /**
     * 通过ID查询考核方案
     */
    public DynamicObject queryOneById(Long schemeId) {
        return new SchemeBaseInfoDomainService().queryOneById(schemeId);
    }

    public DynamicObject[] querySchemeByIds(List<Long> schemeIds) {
        return   new SchemeBaseInfoDomainService().querySchemeByIds(schemeIds);
    }

    public String getTips(String operateKey, DynamicObject currentDy) {
        return new SchemeBaseInfoDomainService().getTips(operateKey,currentDy);
    }


    public DynamicObject queryOrgEntryById(Long schemeId) {
        return new SchemeBaseInfoDomainService().queryOrgEntryById(schemeId);

    }

    public DynamicObject queryCycleInfoById(Long schemeId) {
        return new SchemeBaseInfoDomainService().queryCycleInfoById(schemeId);
    }

    public List<Long> getAllOrgIds(long orgId) {
        return new SchemeBaseInfoDomainService().getAllOrgIds(orgId);
    }


    /**
     * isContainCur and isContainLower are two independent boolean flags passed through in that
     * order. Mixing them up would still compile because both have the same type.
     */
    public boolean queryOrgIsExistEvalObjInAct(Long schemId, Long assessOrgId, boolean isContainCur, boolean isContainLower) {
        return new SchemeBaseInfoDomainService().queryOrgIsExistEvalObjInAct(schemId, assessOrgId, isContainCur, isContainLower);
    }

    public DynamicObject[] querySchemePeriodCycle(List<Long> idList) {
        return  new SchemeBaseInfoDomainService().querySchemePeriodCycle(idList);
    }

    public void deleteSchemeInfoById(List<Long> deleteIdList) {
       new SchemeBaseInfoDomainService().deleteSchemeInfoById(deleteIdList);
    }

    /**
     * selector and orderBy are forwarded as given, together with the filter array. queryOne below
     * also takes a selector but narrows the query to a single scheme id instead of filters.
     */
    public DynamicObject[] query(String selector, QFilter[] qFilters, String orderBy) {
       return  new SchemeBaseInfoDomainService().query(selector, qFilters, orderBy);
    }

    /**
     * 通过方案ID查询考核方案
     */
    public DynamicObject queryOne(String selector, Long schemeId) {
        return new SchemeBaseInfoDomainService().queryOne(selector, schemeId);
    }


    public DynamicObject generateEmptyEntryDynamicObject(String entityNumber) {
        return new SchemeBaseInfoDomainService().generateEmptyEntryDynamicObject(entityNumber);
    }

	
	public DynamicObject[] getSchemeArrBySchemeIdList(List<Long> schemeIdList) {
		return new SchemeBaseInfoDomainService().getSchemeArrBySchemeIdList(schemeIdList);
	}

}
