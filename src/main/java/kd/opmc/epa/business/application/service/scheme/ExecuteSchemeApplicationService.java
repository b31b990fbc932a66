/*
 * Manages execution plans of an assessment scheme: querying, saving, counting and deleting them,
 * plus two operations that combine several services. Most methods forward to a new
 * ExecuteSchemeDomainService. deleteById also removes the plan's dynamic permission records.
 * isSameTopCycleType compares the scheme's cycle type with the plan's, and queryAssessForm
 * resolves the plan's assessment form through AssessFormDomainService.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.scheme.service.ExecuteSchemeDomainService;
import kd.opmc.epa.business.domain.scheme.service.SchemeBaseInfoDomainService;

/**
 * 方案执行计划应用服务
 */
public class ExecuteSchemeApplicationService {
    public static ExecuteSchemeApplicationService getInstance() {
        return ServiceFactory.getService(ExecuteSchemeApplicationService.class);
    }


    /**
     * 根据条件查询执行计划考核范围信息
     */
    public DynamicObject[] queryScopeList(QFilter[] qFilters) {
        // Passes the fixed string "assessscope" as the first argument of the generic domain filter
        // query, so callers supply only the filters.
        return new ExecuteSchemeDomainService().queryListByFilters("assessscope", qFilters);
    }

    /**
     * 根据考核方案Id查询执行计划
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId,String searchText) {
        return new ExecuteSchemeDomainService().queryListBySchemeId(schemeId,searchText);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return new ExecuteSchemeDomainService().queryListBySchemeId(schemeId);
    }

    /**
     * 根据方案Id查询执行计划
     */
    public DynamicObject queryBySchemeId(Long schemeId) {
        return new ExecuteSchemeDomainService().queryBySchemeId(schemeId);
    }

    /**
     * 根据Id删除执行计划
     *
     * @param id 执行计划Id
     */
    public void deleteById(Long id) {
        new ExecuteSchemeDomainService().deleteById(id);
        //单独删除执行计划授权
        HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_dynamicpermission");
        // Runs after the plan itself has been deleted, as a separate call. It removes only
        // epa_dynamicpermission rows whose excutescheme.id equals this id and whose bindtype is
        // "1"; rows with other bind types for the plan are left in place.
        helper.deleteByFilter(new QFilter[]{new QFilter("excutescheme.id", "=", id).and(new QFilter("bindtype", "=", "1"))});
    }

    /**
     * 根据条件删除执行计划
     */
    public void deleteByFilter(QFilter[] qFilters) {
        new ExecuteSchemeDomainService().deleteByFilter(qFilters);
    }

    public DynamicObject generateEmpty() {
        return new ExecuteSchemeDomainService().generateEmpty();
    }

    public void batchSave(DynamicObjectCollection cols) {
        new ExecuteSchemeDomainService().batchSave(cols);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] qFilterArr, String orderBy) {
        return new ExecuteSchemeDomainService().query(selectProperties, qFilterArr, orderBy);
    }

    public DynamicObject queryOne(String selectProperties, Long executeSchemeId) {
        return new ExecuteSchemeDomainService().queryOne(selectProperties, executeSchemeId);
    }

    public int count(QFilter[] qFilterArr) {
        return new ExecuteSchemeDomainService().count(qFilterArr);
    }


    public boolean isSameTopCycleType(long schemeId, long executeSchemeId) {
        DynamicObject schemeDynObj = new SchemeBaseInfoDomainService().queryCycleInfoById(schemeId);
        DynamicObject executeSchemeCycleType = new ExecuteSchemeDomainService().queryExecuteSchemeCycleType(executeSchemeId);

        DynamicObject cycleTypeDynObj;
        // For period-based schemes, the cycle type is read from the first row of periodconfentity,
        // so that collection needs at least one row. Otherwise the scheme's own cycletype field is
        // used.
        if (schemeDynObj.getBoolean("isperiodassess")) {
            DynamicObjectCollection periodConfEntry = schemeDynObj.getDynamicObjectCollection("periodconfentity");
            cycleTypeDynObj = periodConfEntry.get(0).getDynamicObject("pcycletype");
        } else {
            cycleTypeDynObj = schemeDynObj.getDynamicObject("cycletype");
        }

        // Returns true only when the plan's timetag.cycletype.id equals the chosen cycle type's
        // id. For example, plan 10 and scheme 10 give true, while plan 10 and scheme 12 give
        // false.
        return executeSchemeCycleType.getLong("timetag.cycletype.id") == cycleTypeDynObj.getLong("id");

    }

    public DynamicObject queryAssessForm(Long executeSchemeId) {
        // Loads only id, name and assessform, which is enough to read assessform.id. That id is
        // then used to fetch the full form.
        DynamicObject executescheme = this.queryOne("id,name,assessform", executeSchemeId);
        Long assessFormId = executescheme.getLong("assessform.id");
        return new AssessFormDomainService().queryAssessForm(assessFormId);

    }
}
