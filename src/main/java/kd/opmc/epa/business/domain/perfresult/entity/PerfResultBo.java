/*
 * Carries one employee's performance result for an activity and a scheme: the identity and
 * organisation ids, the performance file id and version id, the score with its rule-score and
 * level ids, the assessed level text, and a list of OverAllResultEntityBo entries. It is a plain
 * mutable bean with no validation. Every field starts as null and is filled through setters before
 * it is read.
 */
package kd.opmc.epa.business.domain.perfresult.entity;

import java.math.BigDecimal;
import java.util.List;

public class PerfResultBo {
    private String name;
    private Long employeeId;
    private Long affiliateAdminOrgId;
    private Long perfFileId;
    /**
     * Set and read only through setPerfFileVid and getPerfFileVid, and left out of toString.
     */
    private Long perfFileVid;
    private Long pmdOrgId;
    private Long activityId;
    private Long schemeId;
    private Long formRuleScoreId;
    private BigDecimal score;
    /**
     * Written by setFromPerfLevelId and read by getFormPerfLevelId, so search for both spellings
     * when tracing this value.
     */
    private Long formPerfLevelId;
    private Long perflevel;
    /**
     * Both getRulescore and getRulescoref7 return this same field.
     */
    private Long rulescore;
    private String assessLevel;
    /**
     * Kept as the reference the setter was given and returned as that same reference, so a caller
     * that changes the list also changes this object. It stays null until it is set.
     */
    private List<OverAllResultEntityBo> overAllResultEntityBos;


    public void setPerflevel(Long perflevel) {
        this.perflevel = perflevel;
    }

    public Long getRulescore() {
        return rulescore;
    }

    public void setRulescore(Long rulescore) {
        this.rulescore = rulescore;
    }

    public PerfResultBo() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public void setAffiliateAdminOrgId(Long affiliateAdminOrgId) {
        this.affiliateAdminOrgId = affiliateAdminOrgId;
    }

    public void setPerfFileId(Long perfFileId) {
        this.perfFileId = perfFileId;
    }

    public void setPmdOrgId(Long pmdOrgId) {
        this.pmdOrgId = pmdOrgId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public void setFormRuleScoreId(Long formRuleScoreId) {
        this.formRuleScoreId = formRuleScoreId;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }

    /**
     * Stores into formPerfLevelId, which getFormPerfLevelId returns.
     */
    public void setFromPerfLevelId(Long formPerfLevelId) {
        this.formPerfLevelId = formPerfLevelId;
    }

    public void setAssessLevel(String assessLevel) {
        this.assessLevel = assessLevel;
    }

    public void setOverAllResultEntityBos(List<OverAllResultEntityBo> overAllResultEntityBos) {
        this.overAllResultEntityBos = overAllResultEntityBos;
    }

    public String getName() {
        return this.name;
    }

    public Long getEmployeeId() {
        return this.employeeId;
    }

    public Long getAffiliateAdminOrgId() {
        return this.affiliateAdminOrgId;
    }

    public Long getPerfFileId() {
        return this.perfFileId;
    }

    public Long getActivityId() {
        return this.activityId;
    }

    public Long getSchemeId() {
        return this.schemeId;
    }

    public Long getFormRuleScoreId() {
        return this.formRuleScoreId;
    }

    public BigDecimal getScore() {
        return this.score;
    }

    public Long getFormPerfLevelId() {
        return this.formPerfLevelId;
    }

    public String getAssessLevel() {
        return this.assessLevel;
    }

    public List<OverAllResultEntityBo> getOverAllResultEntityBos() {
        return this.overAllResultEntityBos;
    }

    public Long getPmdOrgId() {
        return pmdOrgId;
    }

    public Long getPerflevel() {
        return perflevel;
    }

    /**
     * Returns rulescore, the same value that getRulescore gives.
     */
    public Long getRulescoref7() {
        return this.rulescore;
    }

    @Override
    public String toString() {
        // Includes every field except pmdOrgId and perfFileVid. The nested list prints through
        // each OverAllResultEntityBo's toString.
        return "PerfResultBo{name='" + this.name + ", employeeId=" + this.employeeId + ", affiliateAdminOrgId=" + this.affiliateAdminOrgId + ", perfFileId=" + this.perfFileId + ", activityId=" + this.activityId + ", schemeId=" + this.schemeId + ", formRuleScoreId=" + this.formRuleScoreId + ", score=" + this.score + ", rulescore=" + this.rulescore + ", perflevel=" + this.perflevel + ", formPerfLevelId=" + this.formPerfLevelId + ", assessLevel='" + this.assessLevel + '\'' + ", overAllResultEntityBos='" + this.overAllResultEntityBos + '\'' + '}';
    }

    public Long getPerfFileVid() {
        return perfFileVid;
    }

    public void setPerfFileVid(Long perfFileVid) {
        this.perfFileVid = perfFileVid;
    }
}
