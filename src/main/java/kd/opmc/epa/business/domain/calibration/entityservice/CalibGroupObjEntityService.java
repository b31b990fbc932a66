/*
 * Reads records of the calibration group member entity "epa_calibgroupobj" (one row per
 * calibration object placed in a group) through one static HRBaseServiceHelper, which the base
 * class also uses. The entity name is not written anywhere in the code; it is taken from the
 * "calibgroupobj" reference the calibration records carry, in the module's epa_ style.
 * Members are counted per group, either all of them or only those whose calibration object has
 * not been returned ("90"), and the groups of calibration objects are mapped per evaluation
 * object or per calibration object.
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class CalibGroupObjEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_calibgroupobj");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Evaluation object id to the ids of the groups its calibration objects (ids given) sit in.
     * See queryGroupMembers for the activity and group arguments.
     */
    public Map<Long, Set<Long>> getActEvalCaliObjGroupIds(List<Long> calibActObjIds, Long calibActivityId,
            Long calibGroupId) {
        Map<Long, Set<Long>> groupIdMap = new HashMap<>(16);
        for (DynamicObject member : queryGroupMembers(calibActObjIds, calibActivityId, calibGroupId)) {
            groupIdMap.computeIfAbsent(member.getLong("actevalobj.id"), key -> new LinkedHashSet<>())
                    .add(member.getLong("calibgroup.id"));
        }
        return groupIdMap;
    }

    /**
     * Calibration object id to the ids of the groups it sits in, one id per member row. See
     * queryGroupMembers for the activity and group arguments.
     */
    public Map<Long, List<Long>> getActObjCaliObjGroups(List<Long> calibActObjIds, Long calibActivityId,
            Long calibGroupId) {
        Map<Long, List<Long>> groupIdMap = new HashMap<>(16);
        for (DynamicObject member : queryGroupMembers(calibActObjIds, calibActivityId, calibGroupId)) {
            groupIdMap.computeIfAbsent(member.getLong("calibactobj.id"), key -> new ArrayList<>(10))
                    .add(member.getLong("calibgroup.id"));
        }
        return groupIdMap;
    }

    /**
     * Member rows of the given calibration objects, within the activity when one is given, and
     * without the rows of the given group, so the answer names the other groups an object is in.
     * The code leaves open what the group argument does; leaving that group out is chosen here.
     */
    private DynamicObject[] queryGroupMembers(List<Long> calibActObjIds, Long calibActivityId,
            Long calibGroupId) {
        QFilter filter = new QFilter("calibactobj", QCP.in, calibActObjIds);
        if (calibActivityId != null && calibActivityId != 0L) {
            filter.and(new QFilter("calibactivity", QCP.equals, calibActivityId));
        }
        if (calibGroupId != null && calibGroupId != 0L) {
            filter.and(new QFilter("calibgroup", QCP.not_equals, calibGroupId));
        }
        return HELPER.query("id,calibgroup.id,calibactobj.id,actevalobj.id", new QFilter[]{filter});
    }

    /**
     * Number of members of the group, returned ones included.
     */
    public int getObjCountByGroup(Long calibGroupId) {
        QFilter filter = new QFilter("calibgroup", QCP.equals, calibGroupId);
        return HELPER.count(new QFilter[]{filter});
    }

    /**
     * Number of members of the group whose calibration object has not been returned.
     */
    public int getObjCountWithoutQuit(Long calibGroupId) {
        QFilter filter = new QFilter("calibgroup", QCP.equals, calibGroupId);
        filter.and(new QFilter("calibactobj.status", QCP.not_equals,
                CalibActObjStatusEnum.RETURNED.getValue()));
        return HELPER.count(new QFilter[]{filter});
    }

    /**
     * Group id to its number of members, returned ones included, as getObjCountByGroup counts
     * them; groups without members have no key.
     */
    public Map<Long, Integer> countGroupObjByGroup(List<Long> calibGroupIds) {
        QFilter filter = new QFilter("calibgroup", QCP.in, calibGroupIds);
        DynamicObject[] members = HELPER.query("id,calibgroup.id", new QFilter[]{filter});
        Map<Long, Integer> countMap = new HashMap<>(16);
        for (DynamicObject member : members) {
            countMap.merge(member.getLong("calibgroup.id"), 1, Integer::sum);
        }
        return countMap;
    }

    /**
     * Every member row of the group, whole.
     */
    public DynamicObject[] getCalibActByGroupId(Long calibGroupId) {
        QFilter filter = new QFilter("calibgroup", QCP.equals, calibGroupId);
        return HELPER.query(new QFilter[]{filter});
    }

    /**
     * The member rows, whole, of the given calibration objects in the group.
     */
    public DynamicObject[] queryByGroupAndactObJ(String calibGroupId, List<Object> calibActObjIds) {
        QFilter filter = new QFilter("calibgroup", QCP.equals, calibGroupId);
        filter.and(new QFilter("calibactobj", QCP.in, calibActObjIds));
        return HELPER.query(new QFilter[]{filter});
    }
}
