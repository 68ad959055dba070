/*
 * One printed indicator area of an evaluation object: the area's name, its configuration, the
 * number of columns and rows, and the cell texts row by row.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import java.util.List;

/**
 * 考核表打印-区域
 */
public class IndicatorPrintAreaBO {

    private String areaName;

    private int areaColumn;

    private int areaRow;

    private IndicatorPrintAreaConfBO indicatorConf;

    private List<List<String>> indicatorValue;

    /**
     * A new, empty area.
     */
    public static IndicatorPrintAreaBO create() {
        return new IndicatorPrintAreaBO();
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public int getAreaColumn() {
        return areaColumn;
    }

    public void setAreaColumn(int areaColumn) {
        this.areaColumn = areaColumn;
    }

    public void setAreaRow(int areaRow) {
        this.areaRow = areaRow;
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
