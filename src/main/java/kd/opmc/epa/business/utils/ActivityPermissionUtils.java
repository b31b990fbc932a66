/*
 * Gives each activity record its own copies of a workflow, an assessment form and a dynamic
 * permission record, then writes the IDs of those copies back onto the record. Every public method
 * follows the same path: collect workflow IDs from the records, load those workflows in one batch
 * into a map keyed by ID, then loop over the records. For each record whose "dynamicpermission" is
 * still null, it calls the AssessActivityDomainService copy methods with the activity ID. Two of
 * the methods first give records with id 0 fresh IDs from ORM, because every copy is tied to that
 * activity ID. The methods differ in where they read the workflow and form IDs (through
 * "executescheme" or directly) and in how the permission record is produced.
 */
package kd.opmc.epa.business.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

import org.apache.commons.lang3.RandomStringUtils;

public class ActivityPermissionUtils {
    private static Log LOGGER = LogFactory.getLog(ActivityPermissionUtils.class);

    /**
     * Helper for the "epa_dynamicpermission" entity, created once and shared by every call;
     * setActivityAndCopyFlow uses it to find the permission record it copies.
     */
    private static final HRBaseServiceHelper dynamixcPermitService = new HRBaseServiceHelper("epa_dynamicpermission");

    /**
     * 设置考核流程 动态权限 考核表单字段
     *
     * @param dataEntities 考核活动数组
     */
    public static void setActivityAndCopyFlow(DynamicObject[] dataEntities) {
        // One workflow ID per record, read through the execute scheme; repeats are kept and go
        // into the single batch load below.
        List<Long> ids = Arrays.stream(dataEntities).map(e -> e.getLong("executescheme.perfworkflow.id"))
                .collect(Collectors.toList());
        DynamicObject[] perfWorkFlowDyns = new PerfWorkFlowEntityService().getPerfWorkflows(ids);
        // The merge function keeps the later record when the batch returns the same ID twice, so
        // toMap does not throw on duplicate keys.
        Map<Long, DynamicObject> perfWorkMap =
                Arrays.stream(perfWorkFlowDyns).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));

        // Reserves one ID per record even though some records may already have one; i only
        // advances when an ID is used. Example: three records where the second already has id 55
        // get activityIDs[0] for the first and activityIDs[1] for the third, and activityIDs[2]
        // stays unused.
        long[] activityIDs = ORM.create().genLongIds("epa_activity", dataEntities.length);
        int i = 0;
        for (DynamicObject activity : dataEntities) {
            // Must run before activityId is read below, because the workflow, form and permission
            // copies are all keyed to this ID.
            if (activity.getLong("id") == 0) {
                activity.set("id", activityIDs[i]);
                i++;
            }
            Long workFlowId = activity.getLong("executescheme.perfworkflow.id");
            Long assessFormId = activity.getLong("executescheme.assessform.id");
            QFilter filter = null;
            // A nonzero form ID gives a filter on workflow and execute scheme only; a null or zero
            // form ID gives a filter that also requires assessform to equal that value.
            if (assessFormId != null && assessFormId != 0L) {
                filter = new QFilter("perfworkflow", "in", workFlowId)
                        .and(new QFilter("excutescheme", "=", activity.getLong("executescheme.id")));
            } else {
                filter = new QFilter("assessform", "=", assessFormId).and(new QFilter("perfworkflow", "in", workFlowId))
                        .and(new QFilter("excutescheme", "=", activity.getLong("executescheme.id")));
            }
            // Results are sorted newest first, so index 0 below is the most recently created
            // matching permission record.
            DynamicObject[] dynPermitObjs = dynamixcPermitService.query("id", new QFilter[] {filter}, "createtime desc");

            Long processpermsettingId = activity.getLong("processpermsetting.id");
            Long activityId = activity.getLong("id");
            // Records that already carry a permission are left alone, so running this again on the
            // same records copies nothing twice.
            if (activity.get("dynamicpermission") == null) {
                // copyWorkFlow receives the workflow record loaded in the batch above, not its ID.
                DynamicObject copyWorkFlowId = new AssessActivityDomainService()
                        .copyWorkFlow(perfWorkMap.get(workFlowId), activityId);
                DynamicObject copyAssessForm = new AssessActivityDomainService().copyAssessForm(assessFormId, activityId);
                // The newest matching permission record is the template, and the original form ID
                // is passed alongside the form copy; without a template no permission is copied.
                Long copydynamicpermissionId = dynPermitObjs.length == 0 ? null
                        : new AssessActivityDomainService().copyDynamicpermission(
                        dynPermitObjs[0].getLong("id"), copyWorkFlowId, copyAssessForm, assessFormId);
                activity.set("perfworkflow", copyWorkFlowId.getLong("id"));
                // When no form copy is returned, the field is set to null.
                activity.set("assessform", copyAssessForm == null ? copyAssessForm : copyAssessForm.getLong("id"));
                activity.set("dynamicpermission", copydynamicpermissionId);
            }

        }
    }

    /**
     * 设置考核流程 动态权限 考核表单字段
     *
     * @param dataEntities 考核活动数组
     */
    public static void setActivityAndCopyFlowForUpdate(DynamicObject[] dataEntities) {
        // Reads the same execute scheme paths as setActivityAndCopyFlow, but assigns no new IDs
        // and queries no permission records, so each record's current id is used as it stands.
        List<Long> ids = Arrays.stream(dataEntities).map(e -> e.getLong("executescheme.perfworkflow.id"))
                .collect(Collectors.toList());
        DynamicObject[] perfWorkFlowDyns = new PerfWorkFlowEntityService().getPerfWorkflows(ids);
        Map<Long, DynamicObject> perfWorkMap =
                Arrays.stream(perfWorkFlowDyns).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));

        for (DynamicObject activity : dataEntities) {
            Long workFlowId = activity.getLong("executescheme.perfworkflow.id");
            Long assessFormId = activity.getLong("executescheme.assessform.id");
            Long processpermsetting = activity.getLong("processpermsetting.id");
            Long activityId = activity.getLong("id");
            if (activity.get("dynamicpermission") == null) {
                DynamicObject copyWorkFlowId = new AssessActivityDomainService()
                        .copyWorkFlow(perfWorkMap.get(workFlowId), activityId);
                DynamicObject copyAssessForm = new AssessActivityDomainService().copyAssessForm(assessFormId, activityId);
                // The record's process permission setting ID takes the place of the queried
                // permission ID as the first argument of copyDynamicpermission.
                Long copyDynamicpermission = new AssessActivityDomainService().copyDynamicpermission(processpermsetting,
                        copyWorkFlowId, copyAssessForm, assessFormId);
                activity.set("perfworkflow", copyWorkFlowId.getLong("id"));
                activity.set("assessform", copyAssessForm == null ? null : copyAssessForm.getLong("id"));
                activity.set("dynamicpermission", copyDynamicpermission);
            }

        }
    }

    /**
     * 复制考核活动时，复制考核流程、考核表单及动态权限配置
     *
     * @param dataEntities 数组
     * @param processpermsetting 流程权限设置ID
     */
    public static void copyActivityAndCopyFlowForUpdate(DynamicObject[] dataEntities, Long processpermsetting) {
        // Workflow and form IDs are read straight from the activity's own fields here, not through
        // the execute scheme.
        List<Long> ids = Arrays.stream(dataEntities).map(e -> e.getLong("perfworkflow.id")).collect(Collectors.toList());
        DynamicObject[] perfWorkFlowDyns = new PerfWorkFlowEntityService().getPerfWorkflows(ids);
        Map<Long, DynamicObject> perfWorkMap =
                Arrays.stream(perfWorkFlowDyns).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));

        for (DynamicObject activity : dataEntities) {
            Long workFlowId = activity.getLong("perfworkflow.id");
            Long assessFormId = activity.getLong("assessform.id");
            Long activityId = activity.getLong("id");
            if (activity.get("dynamicpermission") == null) {
                // One service instance serves all three copy calls for this record.
                AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
                // Uses copyActivityWorkFlow, unlike the other methods, which call copyWorkFlow.
                DynamicObject copyWorkFlowId = assessActivityDomainService
                        .copyActivityWorkFlow(perfWorkMap.get(workFlowId), activityId);
                DynamicObject copyAssessForm = assessActivityDomainService.copyAssessForm(assessFormId, activityId);
                // The same caller-supplied process permission setting ID is used for every record.
                Long copyDynamicpermission = assessActivityDomainService.copyDynamicpermission(processpermsetting,
                        copyWorkFlowId, copyAssessForm, assessFormId);
                activity.set("perfworkflow", copyWorkFlowId.getLong("id"));
                activity.set("assessform", copyAssessForm == null ? null : copyAssessForm.getLong("id"));
                activity.set("dynamicpermission", copyDynamicpermission);
            }
        }
    }

    /**
     * 设置独立活动的 动态权限、考核流程、考核表单字段
     *
     * @param dataEntities 考核活动数组
     */
    public static void setActivityAndCopyFlowForIndependent(DynamicObject[] dataEntities) {
        // Zero workflow IDs are dropped, and if none remain the method returns before assigning
        // any IDs or copying anything.
        List<Long> ids = Arrays.stream(dataEntities).map(entity -> entity.getLong("perfworkflow.id"))
                .filter(id -> id != 0).collect(Collectors.toList());
        if (ids.isEmpty()) {
            return;
        }
        DynamicObject[] perfWorkFlowDyns = new PerfWorkFlowEntityService().getPerfWorkflows(ids);
        Map<Long, DynamicObject> perfWorkMap =
                Arrays.stream(perfWorkFlowDyns).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));
        // Same ID assignment as setActivityAndCopyFlow: spare IDs are skipped, and i only counts
        // the records that had id 0.
        long[] activityIDs = ORM.create().genLongIds("epa_activity", dataEntities.length);
        int i = 0;
        for (DynamicObject activity : dataEntities) {
            if (activity.getLong("id") == 0) {
                activity.set("id", activityIDs[i]);
                i++;
            }
            Long workFlowId = activity.getLong("perfworkflow.id");
            Long assessFormId = activity.getLong("assessform.id");
            Long activityId = activity.getLong("id");
            if (null == activity.get("dynamicpermission")) {
                AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
                DynamicObject copyWorkFlow = assessActivityDomainService.copyWorkFlow(perfWorkMap.get(workFlowId), activityId);
                DynamicObject copyAssessForm = assessActivityDomainService.copyAssessForm(assessFormId, activityId);
                // Builds a new permission config instead of copying one, from the copied workflow
                // ID, the copied form ID (0 when there is no form copy), the name text followed by
                // the activity ID, and a number made of the activity ID, "-2-" and six random
                // alphanumerics, such as 1001-2-a1B2c3 for activity 1001.
                DynamicPermissionConfigVO dynamicPermissionConfigVO =
                        PresetPermissionUtils.setDynamicPermissionConfigVOForIndependent(
                                copyWorkFlow.getLong("id"),
                                copyAssessForm == null ? 0L : copyAssessForm.getLong("id"),
                                "考核活动权限-" + activityId,
                                activityId + "-2-" + RandomStringUtils.randomAlphanumeric(6));
                DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
                // Inserts the single config with type "2"; the first returned element is cast to
                // DynamicObject, and its id is stored on the activity.
                Object[] saveIds = dynPermissionConfigService.insertDynamicPermission(
                        new DynamicPermissionConfigVO[] {dynamicPermissionConfigVO}, "2");
                activity.set("perfworkflow", copyWorkFlow.getLong("id"));
                // Stores null when there is no form copy, so the field is never set to 0.
                activity.set("assessform", copyAssessForm == null ? null : copyAssessForm.getLong("id"));
                activity.set("dynamicpermission", ((DynamicObject)saveIds[0]).getLong("id"));
            }
        }
    }
}
