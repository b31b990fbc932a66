// Small working replacement of a sibling module: the event of the indicator batch submit check: what the
// task gathered about the tasks to submit, and the lists a check fills (messages, successful
// objects, tasks that may be submitted).
package kd.sdk.opmc.epa.business.extpoint.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class IndicatorBatchSubmitEventArgs {

    private Map<Long, Long> evalObjTaskMap;
    private DynamicObject[] taskDynamicObjects;
    private Map<Long, DynamicObject> taskIdUserDynamicObjectMap;
    private Map<Long, Boolean> isLastNodeMap;
    private List<Long> lockedTaskList;
    private Map<Long, String> personNameAndNumberMap;
    private List<DynamicObject> flowDynamicObject;
    private DynamicObject[] evalDynamicObject;
    private DynamicObject assessFormDynamicObject;
    private Map<String, List<String>> indicatorMustInputMap;
    private List<Long> verifyEvalObjIds;
    private List<String> msgList;
    private List<Long> successObj;
    private List<Long> canSubmitTask;

    public Map<Long, Long> getEvalObjTaskMap() {
        return evalObjTaskMap;
    }

    public void setEvalObjTaskMap(Map<Long, Long> evalObjTaskMap) {
        this.evalObjTaskMap = evalObjTaskMap;
    }

    public DynamicObject[] getTaskDynamicObjects() {
        return taskDynamicObjects;
    }

    public void setTaskDynamicObjects(DynamicObject[] taskDynamicObjects) {
        this.taskDynamicObjects = taskDynamicObjects;
    }

    public Map<Long, DynamicObject> getTaskIdUserDynamicObjectMap() {
        return taskIdUserDynamicObjectMap;
    }

    public void setTaskIdUserDynamicObjectMap(Map<Long, DynamicObject> taskIdUserDynamicObjectMap) {
        this.taskIdUserDynamicObjectMap = taskIdUserDynamicObjectMap;
    }

    public void setIsLastNodeMap(Map<Long, Boolean> isLastNodeMap) {
        this.isLastNodeMap = isLastNodeMap;
    }

    public List<Long> getLockedTaskList() {
        return lockedTaskList;
    }

    public void setLockedTaskList(List<Long> lockedTaskList) {
        this.lockedTaskList = lockedTaskList;
    }

    public Map<Long, String> getPersonNameAndNumberMap() {
        return personNameAndNumberMap;
    }

    public void setPersonNameAndNumberMap(Map<Long, String> personNameAndNumberMap) {
        this.personNameAndNumberMap = personNameAndNumberMap;
    }

    public List<DynamicObject> getFlowDynamicObject() {
        return flowDynamicObject;
    }

    public void setFlowDynamicObject(List<DynamicObject> flowDynamicObject) {
        this.flowDynamicObject = flowDynamicObject;
    }

    public DynamicObject[] getEvalDynamicObject() {
        return evalDynamicObject;
    }

    public void setEvalDynamicObject(DynamicObject[] evalDynamicObject) {
        this.evalDynamicObject = evalDynamicObject;
    }

    public DynamicObject getAssessFormDynamicObject() {
        return assessFormDynamicObject;
    }

    public void setAssessFormDynamicObject(DynamicObject assessFormDynamicObject) {
        this.assessFormDynamicObject = assessFormDynamicObject;
    }

    public Map<String, List<String>> getIndicatorMustInputMap() {
        return indicatorMustInputMap;
    }

    public void setIndicatorMustInputMap(Map<String, List<String>> indicatorMustInputMap) {
        this.indicatorMustInputMap = indicatorMustInputMap;
    }

    public List<Long> getVerifyEvalObjIds() {
        return verifyEvalObjIds;
    }

    public void setVerifyEvalObjIds(List<Long> verifyEvalObjIds) {
        this.verifyEvalObjIds = verifyEvalObjIds;
    }

    public List<String> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<String> msgList) {
        this.msgList = msgList;
    }

    public List<Long> getSuccessObj() {
        return successObj;
    }

    public void setSuccessObj(List<Long> successObj) {
        this.successObj = successObj;
    }

    public List<Long> getCanSubmitTask() {
        return canSubmitTask;
    }

    public void setCanSubmitTask(List<Long> canSubmitTask) {
        this.canSubmitTask = canSubmitTask;
    }
}
