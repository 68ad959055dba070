/*
 * The printed columns of one indicator area configuration: the configuration id, the area's name
 * and one (field key, caption) pair per printed field in display order.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;

/**
 * 考核表打印-区域配置
 */
public class IndicatorPrintAreaConfBO {

    private Long id;

    private String areaName;

    private List<Tuple<String, String>> indicatorName = new ArrayList<>(16);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public List<Tuple<String, String>> getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(List<Tuple<String, String>> indicatorName) {
        this.indicatorName = indicatorName;
    }

    /**
     * The number of printed fields, one per (field key, caption) pair.
     */
    public int getFieldCount() {
        return indicatorName == null ? 0 : indicatorName.size();
    }
}
