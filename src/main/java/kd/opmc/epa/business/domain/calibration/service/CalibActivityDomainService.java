/*
 * Carries out calibration-activity operations on the status codes of CalibActivityDataStatusEnum:
 * start, activate, finish and delete, plus stamping modify info. Delete and finish both walk the
 * given activity records and check each one's status and calibration groups. They put an error
 * message into the returned map for every rejected primary key and act only on the activities that
 * passed. Status changes from start and finish go through changeCalibActivityStatus, which also
 * stamps the current user and time. Deletion removes an activity together with its calibration
 * objects, groups, group objects and records in one transaction, then refreshes the calibration
 * info of the affected evaluation objects.
 */
package kd.opmc.epa.business.domain.calibration.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActivityEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibRecordEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActivityDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;

public class CalibActivityDomainService {

    private static final Log LOG = LogFactory.getLog(CalibActivityDomainService.class);

    public static CalibActivityDomainService getInstance() {
        return ServiceFactory.getService(CalibActivityDomainService.class);
    }

    /**
     * 通过id查询对应的校准活动
     */
    public DynamicObject queryCalibActivityByPkValue(Object pkValue) {
        CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
        return CALIB_ACTIVITY_ENTITY_SERVICE.queryCalibActivityByPkValue(pkValue);
    }

    /**
     * 启动校准活动
     */
    public void startCalibActivity(List<Object> pkValues) {
        // Sets every given activity to code 20 without checking its current status, so a completed
        // activity passed here is set back to started.
        changeCalibActivityStatus(pkValues, CalibActivityDataStatusEnum.STARTED.getValue());
    }

    /**
     * 删除校准活动
     * <p>
     * 待启动的状态下，允许进行删除操作
     * 已启动的状态下，只有在当前校准活动中没有存在状态为“校准中”和“已完成”的校准组的时候，允许进行删除操作
     * 已完成的状态下，不允许删除
     */
    public Map<Object, String> deleteCalibActivity(List<DynamicObject> activitys, boolean isOnlyValidate) {
        // Keyed by activity primary key, each value is the localized reason that activity was
        // refused. Activities missing from the map passed and are deleted unless isOnlyValidate is
        // true.
        Map<Object, String> resultMap = new HashMap<>(16);
        List<Object> activityList = new ArrayList<>(10);

        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        CalibGroupObjEntityService CALIB_GROUPOBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
        CalibActObjDomainService CALIB_ACT_OBJ_DOMAIN_SERVICE = new CalibActObjDomainService();
        CalibRecordEntityService CALIB_RECORD_ENTITY_SERVICE = new CalibRecordEntityService();

        for (DynamicObject dy : activitys) {
            String status = dy.getString("datastatus");
            //已完成
            if (CalibActivityDataStatusEnum.COMPLETED.getValue().equals(status)) {
                String errorMessage = ResManager.loadKDString("{0}：校准活动已结束，不支持删除。", "CalibActivityDomainService_0", "opmc-epa-business", dy.getString("name"));
                resultMap.put(dy.getPkValue(), errorMessage);
                continue;
            }
            // A started activity can be deleted only while none of its groups is calibrating (20)
            // or completed (30). For example, an activity at 20 whose only group is at 10 passes
            // this check and is deleted.
            if (CalibActivityDataStatusEnum.STARTED.getValue().equals(status)) {
                //已启动
                List<String> dataStatus = Arrays.asList(CalibGroupDataStatusEnum.CALIBING.getValue(), CalibGroupDataStatusEnum.COMPLETED.getValue());
                //判断当前活动中是否存在 校准中 或者已完成的 组
                boolean existGroup = CALIB_GROUP_ENTITY_SERVICE.isExistGroup(dy.getPkValue(), dataStatus);
                if (existGroup) {
                    String errorMessage = ResManager.loadKDString("{0}：校准进行中，不支持删除。", "CalibActivityDomainService_1", "opmc-epa-business", dy.getString("name"));
                    resultMap.put(dy.getPkValue(), errorMessage);
                    continue;
                }
                activityList.add(dy.getPkValue());
            } else {
                // Any other status, including to-be-started and a missing status, is accepted with
                // no further checks.
                activityList.add(dy.getPkValue());
            }
        }

        //查询所有校准对象
        CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();
        // Calibration objects are read before any deletion so that their evaluation-object ids are
        // captured. This query runs even in validate-only mode.
        DynamicObject[] calibActObjs = CALIB_ACT_OBJ_ENTITY_SERVICE.queryByActivityId(activityList, false);
        // Collects each object's actevalobj id; duplicates are removed later when the list is
        // wrapped in a HashSet.
        List<Long> actEvalObjs = Arrays.stream(calibActObjs).map(dy -> dy.getLong("actevalobj")).collect(Collectors.toList());
        // In validate-only mode nothing is deleted, and the map alone reports which activities
        // would be refused.
        if (!isOnlyValidate) {
            // All deletes and the evaluation-object update share one transaction handle, so they
            // commit or roll back together.
            TXHandle txHandle = TX.required();
            try {
                CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
                CALIB_ACTIVITY_ENTITY_SERVICE.delete(activityList.toArray(new Object[0]));
                // One filter on calibactivity selects the dependent rows of every accepted
                // activity in each of the four entities below.
                QFilter filter = new QFilter("calibactivity", "in", activityList);
                CALIB_ACT_OBJ_ENTITY_SERVICE.deleteByFilter(new QFilter[]{filter});
                CALIB_GROUP_ENTITY_SERVICE.deleteByFilter(new QFilter[]{filter});
                CALIB_GROUPOBJ_ENTITY_SERVICE.deleteByFilter(new QFilter[]{filter});
                CALIB_RECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{filter});
                // Runs last, using the deduplicated evaluation-object ids gathered before the
                // deletes.
                CALIB_ACT_OBJ_DOMAIN_SERVICE.updateEvalObjCalibInfo(new HashSet<>(actEvalObjs));
            } catch (Exception exec) {
                LOG.error("deleteCalibActivity error:", exec);
                // Any failure is logged, the whole transaction is marked for rollback, and the
                // error is rethrown as a system-error KDBizException.
                txHandle.markRollback();
                throw new KDBizException(exec, BosErrorCode.systemError);
            } finally {
                // The handle is always closed, whether the work succeeded or was marked for
                // rollback.
                txHandle.close();
            }
        }
        return resultMap;
    }

    /**
     * Sets the activity with this id to started (20) without checking its current status and
     * without stamping modifier or modify time. Only the first returned record is changed, and
     * nothing happens when no row matches.
     */
    public void activateCalibActivity(Long calibActivityId) {
        QFilter filter = new QFilter("id", "=", calibActivityId);
        CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
        DynamicObject[] dynamicObjects = CALIB_ACTIVITY_ENTITY_SERVICE.query("id,datastatus", new QFilter[]{filter});

        if (dynamicObjects != null && dynamicObjects.length > 0) {
            DynamicObject dynamicObject = dynamicObjects[0];
            dynamicObject.set("datastatus", CalibActivityDataStatusEnum.STARTED.getValue());
            CALIB_ACTIVITY_ENTITY_SERVICE.saveOne(dynamicObject);
        }
    }

    /**
     * 结束校准活动
     * <p>
     * 结束后状态变为：已完成
     */
    public Map<Object, String> finishCalibActivity(List<DynamicObject> activitys) {
        // Holds the same per-activity error map as delete; activities missing from it are
        // finished.
        Map<Object, String> resultMap = new HashMap<>(16);
        List<Object> list = new ArrayList<>(10);
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();

        // The checks run in order and the first one that fails decides the message, so each
        // activity gets at most one error.
        for (DynamicObject dy : activitys) {
            String status = dy.getString("datastatus");
            //待启动
            if (CalibActivityDataStatusEnum.TO_BE_START.getValue().equals(status)) {
                String errorMessage = ResManager.loadKDString("{0}：校准活动的状态为“待启动”，不支持此操作。", "CalibActivityDomainService_2", "opmc-epa-business", dy.getString("name"));
                resultMap.put(dy.getPkValue(), errorMessage);
                continue;
            }
            //已完成
            if (CalibActivityDataStatusEnum.COMPLETED.getValue().equals(status)) {
                String errorMessage = ResManager.loadKDString("{0}：校准活动已结束，不支持重复结束。", "CalibActivityDomainService_3", "opmc-epa-business", dy.getString("name"));
                resultMap.put(dy.getPkValue(), errorMessage);
                continue;
            }
            //已启动
            List<String> allDataStatus = Arrays.asList(CalibGroupDataStatusEnum.TO_BE_CAILB.getValue(), CalibGroupDataStatusEnum.CALIBING.getValue(), CalibGroupDataStatusEnum.COMPLETED.getValue());
            // Querying with all three group codes tells whether the activity has any group at all.
            boolean existGroup = CALIB_GROUP_ENTITY_SERVICE.isExistGroup(dy.getPkValue(), allDataStatus);
            //没有校准组
            if (!existGroup) {
                String errorMessage = ResManager.loadKDString("{0}：校准活动尚未建立校准组，可“删除”校准活动。", "CalibActivityDomainService_4", "opmc-epa-business", dy.getString("name"));
                resultMap.put(dy.getPkValue(), errorMessage);
                continue;
            }
            List<String> notFinishStatus = Arrays.asList(CalibGroupDataStatusEnum.TO_BE_CAILB.getValue(), CalibGroupDataStatusEnum.CALIBING.getValue());
            // Every group must be completed. For example, groups at 30 and 20 make this true, and
            // the finish is refused.
            boolean existNotFinishGroup = CALIB_GROUP_ENTITY_SERVICE.isExistGroup(dy.getPkValue(), notFinishStatus);
            //存在未完成的校准组
            if (existNotFinishGroup) {
                String errorMessage = ResManager.loadKDString("{0}：存在未完成的校准组，不支持结束。", "CalibActivityDomainService_5", "opmc-epa-business", dy.getString("name"));
                resultMap.put(dy.getPkValue(), errorMessage);
                continue;
            }
            //存在没有校准组的校准对象
            boolean existNotInGroupObj = CALIB_ACT_OBJ_ENTITY_SERVICE.isExistNotInGroupObj(dy.getPkValue());
            if (existNotInGroupObj) {
                String errorMessage = ResManager.loadKDString("{0}：校准活动中存在未分配的校准对象，请先删除。", "CalibActivityDomainService_6", "opmc-epa-business", dy.getString("name"));
                resultMap.put(dy.getPkValue(), errorMessage);
                continue;
            }
            list.add(dy.getPkValue());
        }
        // Only activities that passed every check are set to completed (30), all in one save.
        changeCalibActivityStatus(list, CalibActivityDataStatusEnum.COMPLETED.getValue());
        return resultMap;
    }

    /**
     * 改变校准活动单据的状态
     *
     * @param pkValues      校准活动id集合
     * @param dataStatus    需要变更的状态
     */
    public void changeCalibActivityStatus(List<Object> pkValues, String dataStatus) {
        CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
        // The records are reloaded by primary key rather than taken from the caller, so what is
        // saved is the stored state plus the three fields set below.
        DynamicObject[] dynamicObjects = CALIB_ACTIVITY_ENTITY_SERVICE.queryCalibActivityByPkValues(pkValues);
        for (DynamicObject dy : dynamicObjects) {
            dy.set("datastatus", dataStatus);
            // Each changed record is stamped with the current request's user id and a time taken
            // at that moment.
            dy.set("modifier", RequestContext.get().getCurrUserId());
            dy.set("modifytime", new Date());
        }
        // All records are saved in one call after the loop.
        CALIB_ACTIVITY_ENTITY_SERVICE.save(dynamicObjects);
    }

    /**
     * 更新校准活动 修改人、修改时间
     *
     * @param calibActivityIdList 活动idList
     */
    public void updateCalibActModifyInfo(List<Long> calibActivityIdList) {
        // A null list is ignored, while an empty list is still passed on to the entity service.
        if (calibActivityIdList != null) {
            CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
            CALIB_ACTIVITY_ENTITY_SERVICE.updateCalibActModifyInfo(calibActivityIdList);
        }
    }
}
