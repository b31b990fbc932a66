/*
 * One calculation item chosen for a rule-based summary: the epa_mpcalcitem row id, its weight in
 * percent (used in custom-proportion mode) and its time flag.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.math.BigDecimal;

public class MpCalcItemInfo {

    private Long id;

    /**
     * 权重（百分比）
     */
    private BigDecimal weight;

    private String timeFlag;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    public String getTimeFlag() {
        return timeFlag;
    }

    public void setTimeFlag(String timeFlag) {
        this.timeFlag = timeFlag;
    }
}
