/*
 * An evaluation object as seen by the indicator-existence check: its id, the name and number of
 * its performance file, and its scored areas with the indicator ids found in each.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 评估对象信息
 */
public class ActEvalObjBo {

    private final Long id;

    private final String name;

    private final String number;

    private final List<ActEvalObjAreaBo> areaList;

    public ActEvalObjBo(Long id, String name, String number, List<ActEvalObjAreaBo> areaList) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.areaList = areaList;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The list itself, so that areas added to it belong to this object.
     */
    public List<ActEvalObjAreaBo> getAreaList() {
        return areaList;
    }

    /**
     * The area of this object whose area instance has the given id, or null.
     */
    public ActEvalObjAreaBo getActEvalObjAreaBo(Long areaInsId) {
        for (ActEvalObjAreaBo area : areaList) {
            if (areaInsId != null && areaInsId.equals(area.getAreaInsId())) {
                return area;
            }
        }
        return null;
    }

    /**
     * The indicator ids of all areas of this object together, in area order; empty when no area
     * holds an indicator.
     */
    public List<Long> getAllAreaInsIndIdList() {
        List<Long> indicatorIds = new ArrayList<>(16);
        for (ActEvalObjAreaBo area : areaList) {
            indicatorIds.addAll(area.getIndicatorIds());
        }
        return indicatorIds;
    }
}
