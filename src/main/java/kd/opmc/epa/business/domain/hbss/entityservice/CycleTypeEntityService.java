/*
 * Looks up records of the hbss_cycletype entity through one shared HRBaseServiceHelper, which is
 * also handed to the base class through getServiceHelper. Lookups either match a perffile/activity
 * pair or fetch only the id by number.
 */
package kd.opmc.epa.business.domain.hbss.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class CycleTypeEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper hELPER = new HRBaseServiceHelper("hbss_cycletype");

    public static CycleTypeEntityService getInstance(){
        return ServiceFactory.getService(CycleTypeEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return hELPER;
    }

    public DynamicObject queryByPerfIdAndActivityId(long perffileId, long activityId){

        // When either id is judged empty, an empty new DynamicObject is returned and no query
        // runs, so callers get an object rather than a query result.
        if(ObjectUtils.isEmpty(perffileId) || ObjectUtils.isEmpty(activityId)){
            return new DynamicObject();
        }

        QFilter perFilter = new QFilter("perffile", "=", perffileId);
        QFilter activityFilter = new QFilter("activity", "=", activityId);
        // Both filters must match, so a record is returned only for that exact perffile and
        // activity pair.
        return hELPER.queryOne(new QFilter[]{perFilter, activityFilter});
    }

    public DynamicObject getIdByNumber(String number){
        QFilter qFilter = new QFilter("number", "=", number);
        // Only the id property is selected, so the returned object carries nothing else.
        return hELPER.queryOne("id", qFilter);
    }
}
