/*
 * Bundles four result lists into one value, so a single return can report newly saved object ids,
 * previously saved object ids, messages and validation errors together. It has no logic, and each
 * list is stored as the reference handed to the constructor or setter.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import java.util.List;
import java.util.Map;

public class CopyHisIndicatorTaskVo {

    /**
     * 成功保存考核对象id列表
     */
    private List<Long> successObjList;

    /**
     * 已经保存成功过的考核对象id列表
     */
    private List<Long> haIfSuccessObjList;

    /**
     * 消息列表
     */
    private List<String> msgList;

    /**
     * 数据校验错误反馈
     */
    private List<Map<String, Object>> errorReason;

    /**
     * Arguments follow field order. The first two have the same type, so swapping them still
     * compiles but mixes up the two id sets.
     */
    public CopyHisIndicatorTaskVo(List<Long> successObjList, List<Long> haIfSuccessObjList, List<String> msgList, List<Map<String, Object>> errorReason) {
        this.successObjList = successObjList;
        this.haIfSuccessObjList = haIfSuccessObjList;
        this.msgList = msgList;
        this.errorReason = errorReason;
    }

    /**
     * The class does not fix the map keys. Each map's contents are defined by whoever fills the
     * list.
     */
    public List<Map<String, Object>> getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(List<Map<String, Object>> errorReason) {
        this.errorReason = errorReason;
    }

    public List<Long> getSuccessObjList() {
        return successObjList;
    }

    public void setSuccessObjList(List<Long> successObjList) {
        this.successObjList = successObjList;
    }

    public List<String> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<String> msgList) {
        this.msgList = msgList;
    }

    public List<Long> getHaIfSuccessObjList() {
        return haIfSuccessObjList;
    }

    public void setHaIfSuccessObjList(List<Long> haIfSuccessObjList) {
        this.haIfSuccessObjList = haIfSuccessObjList;
    }
}
