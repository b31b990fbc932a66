/*
 * Reads records of the scheme manager assignment entity "epa_assignmanager" (one row per scheme
 * and the user assigned to manage it) through one static HRBaseServiceHelper, which the base
 * class also uses. The code names neither the entity nor the user field; "epa_assignmanager" and
 * "user" are chosen here, in the module's style, next to the "scheme" reference the scheme
 * deletion filters on.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class AssignManagerEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_assignmanager");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * The assignment of this user to this scheme; null when the user does not manage it.
     */
    public DynamicObject queryBySchmeIdAndUserId(Long schemeId, long userId) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        filter.and(new QFilter("user", QCP.equals, userId));
        return HELPER.queryOne("id,scheme,user", new QFilter[]{filter});
    }

    /**
     * Every assignment of the user, with its scheme.
     */
    public DynamicObject[] querySchmeByUserId(long userId) {
        QFilter filter = new QFilter("user", QCP.equals, userId);
        return HELPER.query("id,scheme", new QFilter[]{filter});
    }
}
