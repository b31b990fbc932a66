/*
 * Gives the base class's queries, saves and deletes for the calibration record entity
 * "epa_calibrecord" (the records kept per calibration task), through one static
 * HRBaseServiceHelper. It has no queries of its own.
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class CalibRecordEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_calibrecord");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
