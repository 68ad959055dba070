/*
 * Settings the performance-summary results are shown and rounded with: the score system and its
 * bounds, the performance level and its level names, the number of decimals and the rounding
 * type.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.io.Serializable;
import java.util.Map;

public class PerfSumResultSetBo implements Serializable {

    private static final long serialVersionUID = 7096513302885471590L;

    /** 评分制id */
    private long scoreSystemId;
    /** 最高分 */
    private String maxScore;
    /** 最低分 */
    private String minScore;
    /** 绩效等级id */
    private long perfLevelId;
    /** 等级名称 key:等级序号 value:等级名称 */
    private Map<String, String> levelNameMap;
    /** 精度 */
    private String numAccuracy;
    /** 舍入类型 */
    private String scaleType;

    public void setScoreSystemId(long scoreSystemId) {
        this.scoreSystemId = scoreSystemId;
    }

    public void setMaxScore(String maxScore) {
        this.maxScore = maxScore;
    }

    public void setMinScore(String minScore) {
        this.minScore = minScore;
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
