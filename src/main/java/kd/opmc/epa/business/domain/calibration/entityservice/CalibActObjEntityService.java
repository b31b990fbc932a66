/*
 * Reads records of the calibration object entity "epa_calibactobj" (one row per evaluation object
 * taken into a calibration activity) through one static HRBaseServiceHelper, which the base class
 * also uses. The entity name is not written anywhere in the code; it is taken from the
 * "calibactobj" reference the group members carry, in the module's epa_ style. A returned object
 * (status RETURNED, "90") has left its activity: the counts and the check for objects without a
 * group leave it out, and queryByActivityId leaves it out when asked to.
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class CalibActObjEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_calibactobj");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Number of calibration objects of the activity that have not been returned.
     */
    public int countCalibActivityObj(Long calibActivityId) {
        QFilter filter = new QFilter("calibactivity", QCP.equals, calibActivityId);
        filter.and(new QFilter("status", QCP.not_equals, CalibActObjStatusEnum.RETURNED.getValue()));
        return HELPER.count(new QFilter[]{filter});
    }

    /**
     * Calibration objects of the given activities with their evaluation object, activity, status
     * and group flag. With excludeReturned true, returned objects are left out (for counting an
     * activity's objects); with false every object comes back (for deleting the activities). The
     * code leaves the meaning of the flag open; this one fits both callers.
     */
    public DynamicObject[] queryByActivityId(List<Object> calibActivityIds, boolean excludeReturned) {
        QFilter filter = new QFilter("calibactivity", QCP.in, calibActivityIds);
        if (excludeReturned) {
            filter.and(new QFilter("status", QCP.not_equals, CalibActObjStatusEnum.RETURNED.getValue()));
        }
        return HELPER.query("id,actevalobj,calibactivity,status,incalibgroup", new QFilter[]{filter});
    }

    /**
     * Whether the activity has a calibration object that is in no group and has not been
     * returned.
     */
    public boolean isExistNotInGroupObj(Object calibActivityId) {
        QFilter filter = new QFilter("calibactivity", QCP.equals, calibActivityId);
        filter.and(new QFilter("incalibgroup", QCP.equals, Boolean.FALSE));
        filter.and(new QFilter("status", QCP.not_equals, CalibActObjStatusEnum.RETURNED.getValue()));
        return HELPER.isExists(new QFilter[]{filter});
    }

    /**
     * Every calibration object, returned ones included, of the given evaluation objects, with the
     * evaluation object id, the group flag, the activity and the status.
     */
    public DynamicObject[] queryCalibActivityObj(List<Long> evalObjIds) {
        QFilter filter = new QFilter("actevalobj", QCP.in, evalObjIds);
        return HELPER.query("id,actevalobj.id,incalibgroup,calibactivity.id,status", new QFilter[]{filter});
    }
}
