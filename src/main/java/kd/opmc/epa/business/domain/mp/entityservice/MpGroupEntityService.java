/*
 * Entity service for the epa_mpgroup form with no queries of its own; callers get it from
 * ServiceFactory, and inherited operations use the single static helper.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

/**
 *@desc MpGroupEntityService
 */
public class MpGroupEntityService extends BaseOpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_mpgroup");

    public static MpGroupEntityService getInstance() {
        return ServiceFactory.getService(MpGroupEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
