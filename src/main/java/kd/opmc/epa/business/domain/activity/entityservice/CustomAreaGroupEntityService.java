/*
 * Gives access to records of the entity "epa_customareag": getInstance returns the instance held
 * by ServiceFactory, and the getServiceHelper override gives the base class one static
 * HRBaseServiceHelper for that entity, shared by all instances.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class CustomAreaGroupEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_customareag");
    public static CustomAreaGroupEntityService getInstance() {
        return ServiceFactory.getService(CustomAreaGroupEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
