/*
 * Reads and stamps records of the calibration activity entity "epa_calibactivity" through one
 * static HRBaseServiceHelper, which the base class also uses. The entity name is not written
 * anywhere in the code; it is taken from the "calibactivity" reference the calibration entities
 * carry, in the module's epa_ style. Lookups go by primary key; updateCalibActModifyInfo stamps
 * the current user and time on the given activities and saves them.
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class CalibActivityEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_calibactivity");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Loads one activity with its number and its org's number (which group numbers are built
     * from), its name and its status; null when the id is unknown.
     */
    public DynamicObject queryCalibActivityByPkValue(Object pkValue) {
        return HELPER.queryOne("id,number,name,org,org.number,datastatus", pkValue);
    }

    /**
     * Loads the activities with the given ids together with the status and modify fields that
     * callers set before saving them back.
     */
    public DynamicObject[] queryCalibActivityByPkValues(List<Object> pkValues) {
        QFilter filter = new QFilter("id", QCP.in, pkValues);
        return HELPER.query("id,name,datastatus,modifier,modifytime", new QFilter[]{filter});
    }

    /**
     * Sets modifier to the current user and modifytime to now on every activity in the list, all
     * with the same time, and saves them in one call. Ids that are not found are skipped.
     */
    public void updateCalibActModifyInfo(List<Long> calibActivityIdList) {
        QFilter filter = new QFilter("id", QCP.in, calibActivityIdList);
        DynamicObject[] activities = HELPER.query("id,modifier,modifytime", new QFilter[]{filter});
        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date now = new Date();
        for (DynamicObject activity : activities) {
            activity.set("modifier", currentUserId);
            activity.set("modifytime", now);
        }
        HELPER.update(activities);
    }
}
