/*
 * Print data of one indicator area of an evaluation object: its caption and configuration, the
 * number of columns and rows, and the cell texts row by row. create gives an empty one for the
 * print service to fill.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import java.util.List;

public class IndicatorPrintAreaBO {

    private int areaColumn;

    private int areaRow;

    private String areaName;

    private IndicatorPrintAreaConfBO indicatorConf;

    /**
     * 每行一个指标实例，单元格顺序同配置字段顺序
     */
    private List<List<String>> indicatorValue;

    public static IndicatorPrintAreaBO create() {
        return new IndicatorPrintAreaBO();
    }

    public int getAreaColumn() {
        return areaColumn;
    }

    public void setAreaColumn(int areaColumn) {
        this.areaColumn = areaColumn;
    }

    public int getAreaRow() {
        return areaRow;
    }

    public void setAreaRow(int areaRow) {
        this.areaRow = areaRow;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public IndicatorPrintAreaConfBO getIndicatorConf() {
        return indicatorConf;
    }

    public void setIndicatorConf(IndicatorPrintAreaConfBO indicatorConf) {
        this.indicatorConf = indicatorConf;
    }

    public List<List<String>> getIndicatorValue() {
        return indicatorValue;
    }

    public void setIndicatorValue(List<List<String>> indicatorValue) {
        this.indicatorValue = indicatorValue;
    }
}
