/*
 * Gives access to the attachment-area records of evaluation tasks (epa_attacharearecord): one
 * record per workflow task and area instance (area), with the task's run node, role and process,
 * the evaluation object and activity, and the indicator rows in entryentity. It has no queries of
 * its own; callers build, read, save and delete records through the inherited
 * BaseOpmcEntityService operations.
 *
 * Values: the record entity is the one AreaConfEnum names for the attachment area.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class ObjAttachAreaRecordEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_attacharearecord");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
