/*
 * Reads records of the assessment object entity "epa_assessobject" (one row per performance file
 * taken into a scheme: "scheme", the file "perfile" and its version "perffilev", the group
 * "assgroup", the employee and the cycles) through one static HRBaseServiceHelper, which the base
 * class also uses. Objects are looked up by scheme, by group or by id; the organisation lookups
 * go by the admin org of the object's performance file.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class AssessObjectEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_assessobject");

    /**
     * Admin org of an object, the org the scheme's organisation range is made of.
     */
    private static final String ORG_FIELD = "perfile.affiliateadminorg";

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * The given fields of every object of the scheme.
     */
    public DynamicObject[] queryListBySchemeId(String selectFields, Long schemeId) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        return HELPER.query(selectFields, new QFilter[]{filter});
    }

    /**
     * The given fields of every object in the given groups.
     */
    public DynamicObject[] queryListByAssessGroupIdList(String selectFields, List<Long> assessGroupIds) {
        QFilter filter = new QFilter("assgroup", QCP.in, assessGroupIds);
        return HELPER.query(selectFields, new QFilter[]{filter});
    }

    /**
     * The objects with these ids, with their scheme, file, version, group, employee and cycles.
     */
    public DynamicObject[] queryListByIds(List<Long> ids) {
        QFilter filter = new QFilter("id", QCP.in, ids);
        return HELPER.query("id,scheme,perfile,perffilev,assgroup,employee,startcycle,endcycle",
                new QFilter[]{filter});
    }

    /**
     * The objects with these ids, whole.
     */
    public DynamicObject[] queryAllObjByIds(List<Long> ids) {
        QFilter filter = new QFilter("id", QCP.in, ids);
        return HELPER.query(new QFilter[]{filter});
    }

    /**
     * The ids of the scheme's objects whose admin org is one of the given orgs.
     */
    public DynamicObject[] queryListBySchemeIdNOrg(long schemeId, List<Long> orgIds) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        filter.and(new QFilter(ORG_FIELD, QCP.in, orgIds));
        return HELPER.query("id", new QFilter[]{filter});
    }

    /**
     * The ids of the scheme's objects whose admin org is none of the given orgs.
     */
    public DynamicObject[] queryListNotContainOrg(Long schemeId, List<Long> orgIds) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        filter.and(new QFilter(ORG_FIELD, QCP.not_in, orgIds));
        return HELPER.query("id", new QFilter[]{filter});
    }
}
