// Small working replacement of a sibling module: what a summary-area instance is saved from.
package kd.opmc.pbs.business.domain.param.bo;

import java.math.BigDecimal;
import java.util.Date;

public class ActEvaObjSumareaInsBo implements java.io.Serializable {

    private Long flowrutask;
    private Long flowrunode;
    private Long flowrurole;
    private Long flowruproc;
    private Long actevalobj;
    private Long activity;
    private Long perforg;
    private Date assessyear;
    private Long assessperiod;
    private BigDecimal ose;
    private String eval;
    private Long ole;

    public Long getFlowrutask() {
        return flowrutask;
    }

    public void setFlowrutask(Long flowrutask) {
        this.flowrutask = flowrutask;
    }

    public Long getFlowrunode() {
        return flowrunode;
    }

    public void setFlowrunode(Long flowrunode) {
        this.flowrunode = flowrunode;
    }

    public Long getFlowrurole() {
        return flowrurole;
    }

    public void setFlowrurole(Long flowrurole) {
        this.flowrurole = flowrurole;
    }

    public Long getFlowruproc() {
        return flowruproc;
    }

    public void setFlowruproc(Long flowruproc) {
        this.flowruproc = flowruproc;
    }

    public Long getActevalobj() {
        return actevalobj;
    }

    public void setActevalobj(Long actevalobj) {
        this.actevalobj = actevalobj;
    }

    public Long getActivity() {
        return activity;
    }

    public void setActivity(Long activity) {
        this.activity = activity;
    }

    public Long getPerforg() {
        return perforg;
    }

    public void setPerforg(Long perforg) {
        this.perforg = perforg;
    }

    public Date getAssessyear() {
        return assessyear;
    }

    public void setAssessyear(Date assessyear) {
        this.assessyear = assessyear;
    }

    public Long getAssessperiod() {
        return assessperiod;
    }

    public void setAssessperiod(Long assessperiod) {
        this.assessperiod = assessperiod;
    }

    public BigDecimal getOse() {
        return ose;
    }

    public void setOse(BigDecimal ose) {
        this.ose = ose;
    }

    public String getEval() {
        return eval;
    }

    public void setEval(String eval) {
        this.eval = eval;
    }

    public Long getOle() {
        return ole;
    }

    public void setOle(Long ole) {
        this.ole = ole;
    }
}
