// Small working replacement of a sibling module: records a batch of flow tasks as one "pbs_batchflowtask" row (task type, batch number, one entry per flow to start) and answers its id.
package kd.opmc.pbs.business.domain.flowscan.entityservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

/**
 * Writes at most one pbs_batchflowtask row per call: one entry for each given flow, with the batch
 * number taken from the first flow, and a null or empty list saves nothing and gives no ids. It
 * also finds the evaluation objects still listed in batches of a type whose status is not
 * processed.
 */
public class BatchStartEvalEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_batchflowtask");

    public BatchFlowTaskResultBo generateBatchFlowTaskData(List<FlowRuProcBo> flowRuProcBoList, String taskType) {
        BatchFlowTaskResultBo result = new BatchFlowTaskResultBo();
        result.setTaskType(taskType);
        List<Long> batchTaskIds = new ArrayList<>();
        if (flowRuProcBoList != null && !flowRuProcBoList.isEmpty()) {
            DynamicObject batch = HELPER.generateEmptyDynamicObject();
            batch.set("tasktype", taskType);
            batch.set("batchno", flowRuProcBoList.get(0).getBatchNo());
            DynamicObjectCollection entries = batch.getDynamicObjectCollection("entryentity");
            for (FlowRuProcBo bo : flowRuProcBoList) {
                DynamicObject entry = entries.addNew();
                entry.set("actevalobj", bo.getActEvalObjId());
                entry.set("activity", bo.getActivityId());
                entry.set("flowid", bo.getFlowId());
                entry.set("workflowtype", bo.getWorkflowType());
                entry.set("settingmode", bo.getSettingMode());
                entry.set("employee", bo.getEmployee());
                entry.set("perforg", bo.getPerfOrgId());
                entry.set("adminorg", bo.getAdminOrgId());
                entry.set("assessyear", bo.getAssessYear());
                entry.set("assessperiod", bo.getAssessPeriod());
            }
            HELPER.saveOne(batch);
            batchTaskIds.add(batch.getLong("id"));
        }
        result.setBatchTaskIdList(batchTaskIds);
        return result;
    }

    /**
     * The evaluation objects that are in a batch flow task of the given type which is not yet
     * processed.
     */
    public List<Long> getActevaobjUnCompletedTask(List<Long> evalObjIds, String taskType) {
        QFilter filter = new QFilter("tasktype", "=", taskType)
                .and("taskstatus", "!=", TaskStatusEnum.PROCESSED.getValue());
        List<Long> result = new ArrayList<>();
        for (DynamicObject batch : HELPER.query("", new QFilter[]{filter})) {
            for (DynamicObject entry : batch.getDynamicObjectCollection("entryentity")) {
                long evalObjId = entry.getLong("actevalobj");
                if (evalObjIds.contains(evalObjId) && !result.contains(evalObjId)) {
                    result.add(evalObjId);
                }
            }
        }
        return result;
    }
}
