/*
 * Reads the co-organizer settings of an activity (epa_cooporganizer): an authorizer (authorized)
 * hands one business (thisbusiness, out of the businesses chosen in business) to the users in the
 * multi-valued coorganizer field; records copied for the authorizer's other businesses point at
 * their source through sourceid. The queries count an activity's settings, read the co-organizers
 * of authorizers for one business, and find settings that clash with a record being saved.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class CoorganizerEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_cooporganizer");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 活动下协办设置的数量
     */
    public int countByActivityId(Long activityId) {
        QFilter filter = new QFilter("activity", QCP.equals, activityId);
        return count("id", new QFilter[]{filter});
    }

    /**
     * 活动下指定授权人、指定业务的协办设置
     */
    public DynamicObject[] queryByActivityIdAndBusiness(Long activityId, List<Long> authorizedIdList, String businessType) {
        QFilter filter = new QFilter("activity", QCP.equals, activityId)
                .and("authorized", QCP.in, authorizedIdList)
                .and("thisbusiness", QCP.equals, businessType);
        return query("id, authorized, coorganizer, thisbusiness", new QFilter[]{filter});
    }

    /**
     * 同一活动、同一授权人已授权所列业务的其他协办设置
     */
    public DynamicObject[] queryCoopByObjIds(Long activityId, Long authorizedId, List<String> businessList, Long id) {
        // The record itself is left out by its id; a new record (id 0) excludes nothing.
        QFilter filter = new QFilter("activity", QCP.equals, activityId)
                .and("authorized", QCP.equals, authorizedId)
                .and("thisbusiness", QCP.in, businessList)
                .and("id", QCP.not_equals, id);
        return query("id, thisbusiness", new QFilter[]{filter});
    }
}
