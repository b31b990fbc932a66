/*
 * Gives access to the general-area records of evaluation tasks (epa_genarearecord): one record per
 * workflow task and area instance (area), with the task's run node, role and process, the
 * evaluation object and activity, the area subtotal (ssr, ssrec), and the indicator rows in
 * entryentity. It has no queries of its own; callers build, read, save and delete records through
 * the inherited BaseOpmcEntityService operations.
 *
 * Values: the record entity is the one AreaConfEnum names for the general area.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class ObjGenAreaRecordEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_genarearecord");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
