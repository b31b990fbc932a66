/*
 * Reads records of the assessment scheme entity "epa_scheme" (the scheme header: orgs, cycle
 * settings, status, period entries) through one static HRBaseServiceHelper, which the base class
 * also uses. Every lookup goes by the scheme's own id, with the fields the caller names or, where
 * the caller names none, the whole scheme.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class SchemeBaseInfoEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_scheme");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * The given fields of the scheme with this id, as an array of at most one scheme.
     */
    public DynamicObject[] queryListBySchemeId(String selectFields, Long schemeId) {
        QFilter filter = new QFilter("id", QCP.equals, schemeId);
        return HELPER.query(selectFields, new QFilter[]{filter});
    }

    /**
     * The whole scheme with this id, as an array of at most one scheme.
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        QFilter filter = new QFilter("id", QCP.equals, schemeId);
        return HELPER.query(new QFilter[]{filter});
    }

    /**
     * The given fields of the scheme with this id; null when there is none.
     */
    public DynamicObject queryOneById(String selectFields, Long schemeId) {
        QFilter filter = new QFilter("id", QCP.equals, schemeId);
        return HELPER.queryOne(selectFields, new QFilter[]{filter});
    }

    /**
     * The given fields of the schemes with these ids.
     */
    public DynamicObject[] queryByIds(String selectFields, List<Long> schemeIds) {
        QFilter filter = new QFilter("id", QCP.in, schemeIds);
        return HELPER.query(selectFields, new QFilter[]{filter});
    }
}
