/*
 * Reads, saves and deletes records of the execute scheme entity "epa_executescheme" (the plans of
 * an assessment scheme, each with its scope "assessscope", assessment form, performance workflow
 * and time tag) through one static HRBaseServiceHelper, which the base class also uses. The
 * entity name is not written anywhere in the code; it is taken from the "executescheme"
 * reference an activity carries, in the module's epa_ style. The text search of
 * queryListBySchemeId matches the plan's name or number.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class ExecuteSchemeEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_executescheme");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Every plan of the scheme, whole.
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        return HELPER.query(new QFilter[]{filter});
    }

    /**
     * The plans of the scheme whose name or number contains the search text, whole; a blank text
     * gives every plan of the scheme.
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId, String searchText) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        if (searchText != null && !searchText.trim().isEmpty()) {
            QFilter textFilter = new QFilter("name", QCP.like, "%" + searchText.trim() + "%");
            textFilter.or(new QFilter("number", QCP.like, "%" + searchText.trim() + "%"));
            filter.and(textFilter);
        }
        return HELPER.query(new QFilter[]{filter});
    }

    /**
     * Deletes the plan with this id.
     */
    public void deleteById(Long id) {
        HELPER.deleteOne(id);
    }

    /**
     * A new, unsaved plan.
     */
    public DynamicObject generateEmpty() {
        return HELPER.generateEmptyDynamicObject();
    }

    /**
     * Saves all the plans in one call.
     */
    public void batchSave(DynamicObjectCollection executeSchemes) {
        HELPER.save(executeSchemes);
    }

    /**
     * The plan's time tag with the tag's cycle type; null when there is no such plan.
     */
    public DynamicObject queryExecuteSchemeCycleType(long executeSchemeId) {
        return HELPER.queryOne("id,timetag,timetag.cycletype", executeSchemeId);
    }

    /**
     * The whole plan with this id; null when there is none.
     */
    public DynamicObject queryExecuteSchemeById(long executeSchemeId) {
        return HELPER.queryOne(executeSchemeId);
    }

    /**
     * The plans with these ids with their scheme, scope, assessment form and workflow.
     */
    public DynamicObject[] queryAssessSchemeArr(List<Long> executeSchemeIds) {
        QFilter filter = new QFilter("id", QCP.in, executeSchemeIds);
        return HELPER.query("id,name,scheme,assessscope,assessform,perfworkflow", new QFilter[]{filter});
    }

    /**
     * The plans with these ids with their assessment form.
     */
    public DynamicObject[] queryListByIds(List<Long> executeSchemeIds) {
        QFilter filter = new QFilter("id", QCP.in, executeSchemeIds);
        return HELPER.query("id,assessform", new QFilter[]{filter});
    }
}
