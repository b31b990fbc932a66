/*
 * Serializable result for one object id. It carries ocsop as a decimal, oclop as text, and the
 * score system and level ids that go with ocsop.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;
import java.math.BigDecimal;

public class CalibGroupObjOCResultBo implements Serializable {

    private static final long serialVersionUID = -822986994696417251L;

    /**
     * BigDecimal keeps the decimal value exact, with no binary floating-point rounding.
     */
    private BigDecimal ocsop;

    private String oclop;

    private Long ocsopScoreSystemId;

    private Long ocsopLevelId;

    /**
     * Identifies which object the values above belong to; nothing here checks that it has been
     * set.
     */
    private Long evaObjId;

    public BigDecimal getOcsop() {
        return ocsop;
    }

    public void setOcsop(BigDecimal ocsop) {
        this.ocsop = ocsop;
    }

    public String getOclop() {
        return oclop;
    }

    public void setOclop(String oclop) {
        this.oclop = oclop;
    }

    public Long getOcsopScoreSystemId() {
        return ocsopScoreSystemId;
    }

    public void setOcsopScoreSystemId(Long ocsopScoreSystemId) {
        this.ocsopScoreSystemId = ocsopScoreSystemId;
    }

    public Long getOcsopLevelId() {
        return ocsopLevelId;
    }

    public void setOcsopLevelId(Long ocsopLevelId) {
        this.ocsopLevelId = ocsopLevelId;
    }

    public Long getEvaObjId() {
        return evaObjId;
    }

    public void setEvaObjId(Long evaObjId) {
        this.evaObjId = evaObjId;
    }
}
