/*
 * Builds unsaved calibration record objects for the entity epa_calibrecord by copying a
 * calibration entry's values together with ids from its running flow task and the calibration
 * activity. It also composes a group number prefix from the activity. Nothing here saves, so the
 * caller must persist each returned record.
 */
package kd.opmc.epa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CalibrationBusinessUtils {

    private static Log LOGGER = LogFactory.getLog(CalibrationBusinessUtils.class);

    /**
     * Created once when the class loads and shared by all calls; it is only used here to create
     * empty record objects, not to query or save.
     */
    private static final HRBaseServiceHelper CALIB_RECORD_SERVICE = HRBaseServiceHelper.create("epa_calibrecord");

    @SdkDeprecated
    public static String getPreFixNumOfGroup(DynamicObject activityDy){

        // The two strings are joined with no separator, e.g. number "A01" and org number "ORG1"
        // give "A01ORG1". If either getString result is null, Java string concatenation inserts
        // the text "null".
        return activityDy.getString("number") + activityDy.getString("org.number");
    }

    public static DynamicObject generateCalibRecord(DynamicObject entry, DynamicObject ruTask, DynamicObject calibActivity) {
        // 经办人Id
        long handlerId = ruTask.getLong("handler.id");
        // Only the ids of the process and node are stored, while the task itself is stored as a
        // whole object below.
        long flowRuProcId = ruTask.getLong("flowruproc.id");
        long flowRuNodeId = ruTask.getLong("flowrunode.id");

        // The record starts empty and is filled field by field; the previous-round, this-round and
        // pre-adjustment values come from the entry unchanged.
        DynamicObject calibRecord = CALIB_RECORD_SERVICE.generateEmptyDynamicObject();
        calibRecord.set("calibgroupobj", entry.get("calibgroupobj"));
        calibRecord.set("actevalobj", entry.get("actevalobj"));
        calibRecord.set("calibactivity", calibActivity);
        calibRecord.set("flowrutask", ruTask);
        calibRecord.set("flowruproc", flowRuProcId);
        calibRecord.set("flowrunode", flowRuNodeId);
        calibRecord.set("handler", handlerId);

        calibRecord.set("ocsop", entry.get("ocsop"));// 组织调整前绩效
        calibRecord.set("oclop", entry.get("oclop"));// 组织调整前评分
        calibRecord.set("ocsopscoresystem", entry.get("ocsopscoresystem"));// 组织调整前绩效评分系统
        calibRecord.set("ocsoplevel", entry.get("ocsoplevel"));   // 组织调整前绩效等级


        calibRecord.set("csop", entry.get("csop"));// 本轮校准后绩效
        calibRecord.set("clop", entry.get("clop"));// 本轮校准后评分
        calibRecord.set("csopscoresystem", entry.get("csopscoresystem"));// 本轮校准后绩效评分系统
        calibRecord.set("csoplevel", entry.get("csoplevel"));// 本轮校准后绩效等级

        calibRecord.set("bcsop", entry.get("bcsop"));// 上轮校准后绩效
        calibRecord.set("bclop", entry.get("bclop"));// 上轮校准后评分
        calibRecord.set("bcsopscoresystem", entry.get("bcsopscoresystem"));// 上轮校准后绩效评分系统
        calibRecord.set("bcsoplevel", entry.get("bcsoplevel"));// 上轮校准后绩效等级

        calibRecord.set("remark", entry.get("remark"));//备注

        return calibRecord;
    }
}
