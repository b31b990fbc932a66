// Small working replacement of a sibling module: batch numbers of batch flow tasks, the task type
// followed by a number counted from the ids of the store (the project's code leaves the form open).
package kd.opmc.pbs.business.domain.flowscan.service;

import kd.bos.id.ID;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;

public class BatchFlowTaskService {

    public String requireBatchNoByBatchTask(TaskTypeEnum taskType) {
        return taskType.getValue() + "-" + ID.genLongId();
    }
}
