/*
 * Gives access to records of the entity "epa_genareains_assign": getInstance returns the instance
 * held by ServiceFactory, and the getServiceHelper override gives the base class one static
 * HRBaseServiceHelper for that entity, shared by every instance.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class ObjGenAreaInstanceEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_genareains_assign");
    public static ObjGenAreaInstanceEntityService getInstance() {
        return ServiceFactory.getService(ObjGenAreaInstanceEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
