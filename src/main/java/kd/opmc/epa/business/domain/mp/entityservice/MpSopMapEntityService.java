/*
 * Entity service for the epa_mpsopmap form with no queries of its own; callers get it from
 * ServiceFactory, and inherited operations use the single static helper.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

/**
 *@desc MpSopMapEntityService
 */
public class MpSopMapEntityService extends BaseOpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_mpsopmap");

    public static MpSopMapEntityService getInstance() {
        return ServiceFactory.getService(MpSopMapEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
