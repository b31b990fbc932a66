/*
 * Reads the epa_indicatorgroup entity through one shared HRBaseServiceHelper, which is also given
 * to the base class through getServiceHelper. Its lookup maps an indicator group id to the id of
 * the activity that the group points to.
 */
package kd.opmc.epa.business.domain.indicator.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

/**
 * @Description 指标方案实体服务类
 */
public class IndicatorGroupEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper hELPER = new HRBaseServiceHelper("epa_indicatorgroup");

    public static IndicatorGroupEntityService getInstance(){
        return ServiceFactory.getService(IndicatorGroupEntityService.class);
    }
    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return hELPER;
    }

    /**
     * 根据指标方案Id 获取活动主键Id
     */
    public Long getActivityIdByAreainstanceId(Long groupId) {
        QFilter qFilter = new QFilter("id", "=", groupId);
        // The filter is on the group's own id, and only the activity.id property is loaded.
        DynamicObject indicatorgroupDyn = hELPER.queryOne("activity.id", new QFilter[]{qFilter});
        // The value is read back under the same activity.id key that was selected above.
        return indicatorgroupDyn.getLong("activity.id");
    }
}
