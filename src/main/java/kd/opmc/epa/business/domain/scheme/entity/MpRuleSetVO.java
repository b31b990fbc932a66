/*
 * A summary rule as set on a page, to be saved as an epa_mprule: the summary mode, the rule for
 * missing periods, the formula in its saved form and as shown (which becomes the rule's name), and
 * one entry per period.
 */
package kd.opmc.epa.business.domain.scheme.entity;

import java.util.List;

public class MpRuleSetVO {

    /**
     * 汇总方式
     */
    private String mpmode;

    /**
     * 异常处理规则
     */
    private String erdealrule;

    private String mpformulaForSave;

    private String mpformula;

    private List<MpRuleSetEntryVO> entryentities;

    public String getMpmode() {
        return mpmode;
    }

    public void setMpmode(String mpmode) {
        this.mpmode = mpmode;
    }

    public String getErdealrule() {
        return erdealrule;
    }

    public void setErdealrule(String erdealrule) {
        this.erdealrule = erdealrule;
    }

    public String getMpformulaForSave() {
        return mpformulaForSave;
    }

    public void setMpformulaForSave(String mpformulaForSave) {
        this.mpformulaForSave = mpformulaForSave;
    }

    public String getMpformula() {
        return mpformula;
    }

    public void setMpformula(String mpformula) {
        this.mpformula = mpformula;
    }

    public List<MpRuleSetEntryVO> getEntryentities() {
        return entryentities;
    }

    public void setEntryentities(List<MpRuleSetEntryVO> entryentities) {
        this.entryentities = entryentities;
    }
}
