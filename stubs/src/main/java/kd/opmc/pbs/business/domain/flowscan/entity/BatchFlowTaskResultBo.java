// Small working replacement of a sibling module: the answer to a batch of flow tasks (the recorded batch ids and its task type).
package kd.opmc.pbs.business.domain.flowscan.entity;

import java.util.ArrayList;
import java.util.List;

public class BatchFlowTaskResultBo {

    private List<Long> batchTaskIdList = new ArrayList<>();

    private String taskType;

    private String operationType;

    private String resultDetial;

    public List<Long> getBatchTaskIdList() {
        return batchTaskIdList;
    }

    public void setBatchTaskIdList(List<Long> batchTaskIdList) {
        this.batchTaskIdList = batchTaskIdList;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public void setResultDetial(String resultDetial) {
        this.resultDetial = resultDetial;
    }
}
