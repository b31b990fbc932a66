/*
 * Reads and deletes records of the calibration group entity "epa_calibgroup" through one static
 * HRBaseServiceHelper, which the base class also uses. Groups are looked up by their activity
 * (optionally restricted to a set of data statuses) or by id, each lookup loading the fields its
 * callers read.
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class CalibGroupEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_calibgroup");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Whether the activity has a group whose datastatus is one of the given codes.
     */
    public boolean isExistGroup(Object calibActivityId, List<String> dataStatusList) {
        QFilter filter = new QFilter("calibactivity", QCP.equals, calibActivityId);
        filter.and(new QFilter("datastatus", QCP.in, dataStatusList));
        return HELPER.isExists(new QFilter[]{filter});
    }

    /**
     * Every group of the calibration activity, whole.
     */
    public DynamicObject[] queryGroupByCalibActivityId(Long calibActivityId) {
        QFilter filter = new QFilter("calibactivity", QCP.equals, calibActivityId);
        return HELPER.query(new QFilter[]{filter});
    }

    /**
     * The groups with the given ids with their process instance, which callers then set.
     */
    public DynamicObject[] queryByGroupids(Long[] groupIds) {
        QFilter filter = new QFilter("id", QCP.in, groupIds);
        return HELPER.query("id,ruproc", new QFilter[]{filter});
    }

    /**
     * Group id to group (name, data status, activity) for the given ids; ids that are not found
     * have no key.
     */
    public Map<Long, DynamicObject> queryCalibGroupMapById(List<Long> calibGroupIds) {
        QFilter filter = new QFilter("id", QCP.in, calibGroupIds);
        DynamicObject[] groups = HELPER.query("id,name,datastatus,calibactivity", new QFilter[]{filter});
        Map<Long, DynamicObject> groupMap = new HashMap<>(16);
        for (DynamicObject group : groups) {
            groupMap.put(group.getLong("id"), group);
        }
        return groupMap;
    }

    /**
     * The groups with the given ids with their number, name, data status and performance level.
     */
    public DynamicObject[] queryCalibGroupById(List<Long> calibGroupIds) {
        QFilter filter = new QFilter("id", QCP.in, calibGroupIds);
        return HELPER.query("id,number,name,datastatus,perflevel", new QFilter[]{filter});
    }

    /**
     * Deletes the groups with the given ids; their members are not touched here.
     */
    public void deleteGroupByIds(List<Long> calibGroupIds) {
        QFilter filter = new QFilter("id", QCP.in, calibGroupIds);
        HELPER.deleteByFilter(new QFilter[]{filter});
    }
}
