// Small working replacement of a sibling module: the period tags ("pbs_timetag"; the project's code leaves the entity name open) over the in-memory store.
package kd.opmc.pbs.business.domain.timetag.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class TimeTagEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_timetag");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
