/*
 * One period of a summary rule being saved: its time tag, its weight and the calculation item it
 * takes. The code sets calcitem only when it is given and never reads it elsewhere; it is taken
 * here as the id of the referenced item, which the code leaves open.
 */
package kd.opmc.epa.business.domain.scheme.entity;

import java.math.BigDecimal;

public class MpRuleSetEntryVO {

    private String timetag;

    private BigDecimal weight;

    private Long calcitem;

    public String getTimetag() {
        return timetag;
    }

    public void setTimetag(String timetag) {
        this.timetag = timetag;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    public Long getCalcitem() {
        return calcitem;
    }

    public void setCalcitem(Long calcitem) {
        this.calcitem = calcitem;
    }
}
