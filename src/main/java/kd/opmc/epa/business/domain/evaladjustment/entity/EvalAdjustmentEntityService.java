/*
 * Gives the base class's queries, saves and new rows for the evaluation adjustment record entity
 * "epa_objadjrecord" (one row per adjustment task of an evaluation object, the name the
 * adjustment service also generates ids for), through one static HRBaseServiceHelper. It has no
 * queries of its own.
 */
package kd.opmc.epa.business.domain.evaladjustment.entity;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class EvalAdjustmentEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objadjrecord");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
