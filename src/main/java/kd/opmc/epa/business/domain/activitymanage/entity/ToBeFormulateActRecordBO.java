/*
 * Two flags that mark which parts of an activity record are still to be formulated. Both start
 * false unless they are set by the constructor or the setters.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 待制定数据
 */
public class ToBeFormulateActRecordBO {

    /**
     * 考核流程
     */
    private boolean process = false;

    /**
     * 区域维度
     */
    private boolean dist = false;

    /**
     * Leaves both flags false, the same as passing false, false.
     */
    public ToBeFormulateActRecordBO() {
    }

    public ToBeFormulateActRecordBO(boolean process, boolean dist) {
        this.process = process;
        this.dist = dist;
    }

    public boolean isProcess() {
        return process;
    }

    public boolean isDist() {
        return dist;
    }

    public void setProcess(boolean process) {
        this.process = process;
    }

    public void setDist(boolean dist) {
        this.dist = dist;
    }
}
