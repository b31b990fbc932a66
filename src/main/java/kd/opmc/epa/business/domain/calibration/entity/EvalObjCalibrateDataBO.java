/*
 * Serializable bundle of one evaluation object's calibration data. It holds the total score and
 * level text, the score system and level ids for that score, and the calibration group and
 * activity the object belongs to. Groups and activities each appear twice, as an id plus a name
 * and as a full DynamicObject record. The class never syncs these pairs, so both must be set for
 * them to agree.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class EvalObjCalibrateDataBO implements Serializable {

    private static final long serialVersionUID = -3199379187072204472L;

    /**
     * 考核对象ID
     */
    private Long evalObjId;
    /**
     * 总成绩
     */
    private BigDecimal csop;
    /**
     * 最终绩效等级文本
     */
    private String clop;
    /**
     * 总成绩对应的分数体系ID
     */
    private Long csopScoreSystemId;
    /**
     * 总成绩对应的等级ID
     */
    private Long csopLevel;
    /**
     * 校准组ID
     */
    private Long calibGroupId;
    /**
     * 校准组名称
     */
    private String calibGroupName;
    /**
     * 校准活动id
     */
    private Long calibactivityId;
    /**
     * 校准活动名称
     */
    private String calibActivityName;
    /**
     * 校准活动
     */
    private DynamicObject calibactivityDy;

    /**
     * 校准组
     */
    private DynamicObject calibGroupDy;

    /**
     * 校准方式
     */
    private String calibWay;

    /**
     * The DynamicObject records are held by reference, so edits made through the getter show up in
     * every holder that shares the record.
     */
    public DynamicObject getCalibactivityDy() {
        return calibactivityDy;
    }

    public void setCalibactivityDy(DynamicObject calibactivityDy) {
        this.calibactivityDy = calibactivityDy;
    }

    public DynamicObject getCalibGroupDy() {
        return calibGroupDy;
    }

    public void setCalibGroupDy(DynamicObject calibGroupDy) {
        this.calibGroupDy = calibGroupDy;
    }

    /**
     * csop is a BigDecimal, so the score keeps exact decimal places, and it is null until set.
     * Compare scores with compareTo, because equals also compares scale: 1.0 and 1.00 are not
     * equal under equals.
     */
    public BigDecimal getCsop() {
        return csop;
    }

    public void setCsop(BigDecimal csop) {
        this.csop = csop;
    }

    public String getClop() {
        return clop;
    }

    public void setClop(String clop) {
        this.clop = clop;
    }

    public Long getCsopScoreSystemId() {
        return csopScoreSystemId;
    }

    public void setCsopScoreSystemId(Long csopScoreSystemId) {
        this.csopScoreSystemId = csopScoreSystemId;
    }

    public Long getCsopLevel() {
        return csopLevel;
    }

    public void setCsopLevel(Long csopLevel) {
        this.csopLevel = csopLevel;
    }

    public Long getCalibGroupId() {
        return calibGroupId;
    }

    public void setCalibGroupId(Long calibGroupId) {
        this.calibGroupId = calibGroupId;
    }

    /**
     * These accessor names follow the field's lowercase spelling calibactivityId, unlike
     * getCalibActivityName.
     */
    public Long getCalibactivityId() {
        return calibactivityId;
    }

    public void setCalibactivityId(Long calibactivityId) {
        this.calibactivityId = calibactivityId;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public String getCalibGroupName() {
        return calibGroupName;
    }

    public void setCalibGroupName(String calibGroupName) {
        this.calibGroupName = calibGroupName;
    }

    public String getCalibActivityName() {
        return calibActivityName;
    }

    public void setCalibActivityName(String calibActivityName) {
        this.calibActivityName = calibActivityName;
    }

    /**
     * calibWay is free text, and no values are checked here.
     */
    public String getCalibWay() {
        return calibWay;
    }

    public void setCalibWay(String calibWay) {
        this.calibWay = calibWay;
    }
}
