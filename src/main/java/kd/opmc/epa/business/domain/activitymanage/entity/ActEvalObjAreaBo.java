/*
 * One scored area of an evaluation object as seen by the indicator-existence check: the area
 * instance, its object, configuration and registration, and the ids of the indicator rows found
 * in the instance (filled in by the check).
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import java.util.List;

/**
 * 评估对象区域信息
 */
public class ActEvalObjAreaBo {

    private final Long areaInsId;

    private final Long actEvalObjId;

    private final Long areaConfId;

    private final Long areaRegId;

    private final List<Long> indicatorIds;

    public ActEvalObjAreaBo(Long areaInsId, Long actEvalObjId, Long areaConfId, Long areaRegId, List<Long> indicatorIds) {
        this.areaInsId = areaInsId;
        this.actEvalObjId = actEvalObjId;
        this.areaConfId = areaConfId;
        this.areaRegId = areaRegId;
        this.indicatorIds = indicatorIds;
    }

    public Long getAreaInsId() {
        return areaInsId;
    }

    /**
     * The list itself, so that indicator ids added to it are kept on this area.
     */
    public List<Long> getIndicatorIds() {
        return indicatorIds;
    }
}
