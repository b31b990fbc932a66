/*
 * Score and level settings of an activity's summary results, as export and calibration read them:
 * the score system with its maximum and minimum score, the level scheme and its level names by
 * sequence, and the decimal places and rounding code of the scores.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.util.Map;

public class PerfSumResultSetBo {

    private long scoreSystemId;

    private String maxScore;

    private String minScore;

    private long perfLevelId;

    /**
     * 等级序号 -> 等级名称
     */
    private Map<String, String> levelNameMap;

    /**
     * 精度（小数位数）
     */
    private String numAccuracy;

    /**
     * 舍入方式，ScalaTypeEnum 的编码
     */
    private String scaleType;

    public long getScoreSystemId() {
        return scoreSystemId;
    }

    public void setScoreSystemId(long scoreSystemId) {
        this.scoreSystemId = scoreSystemId;
    }

    public String getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(String maxScore) {
        this.maxScore = maxScore;
    }

    public String getMinScore() {
        return minScore;
    }

    public void setMinScore(String minScore) {
        this.minScore = minScore;
    }

    public long getPerfLevelId() {
        return perfLevelId;
    }

    public void setPerfLevelId(long perfLevelId) {
        this.perfLevelId = perfLevelId;
    }

    public Map<String, String> getLevelNameMap() {
        return levelNameMap;
    }

    public void setLevelNameMap(Map<String, String> levelNameMap) {
        this.levelNameMap = levelNameMap;
    }

    public String getNumAccuracy() {
        return numAccuracy;
    }

    public void setNumAccuracy(String numAccuracy) {
        this.numAccuracy = numAccuracy;
    }

    public String getScaleType() {
        return scaleType;
    }

    public void setScaleType(String scaleType) {
        this.scaleType = scaleType;
    }
}
