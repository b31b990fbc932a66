/*
 * Provides access to the epa_batchsumcal entity. It gives the base service a shared
 * HRBaseServiceHelper and offers a query that loads batch calculation headers together with their
 * entry rows, filtered by a condition the caller supplies.
 */
package kd.opmc.epa.business.domain.perfsumcal.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class PerfSumCalEntryService extends BaseOpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_batchsumcal");

    public static PerfSumCalEntryService getInstance() {
        return ServiceFactory.getService(PerfSumCalEntryService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Only cusFilter restricts the rows, and no status condition is added here, so callers must
     * supply any task-status criteria themselves. The field list returns both header columns and
     * entryentity columns.
     */
    public DynamicObject[] queryUnProcessSumCalByCusFilter(QFilter cusFilter) {
        return HELPER.query(
                "id,batchno,tasktype,taskstatus,creator,createtime,modifier,modifytime,starttime,endtime,"
                        +
                        "entryentity.actevaobj,entryentity.ruprocparam,entryentity.ruprocid,entryentity.entrytaskstatus,entryentity.taskmsg,"
                        +
                        "entryentity.excutecount",
                new QFilter[]{cusFilter});
    }
}
