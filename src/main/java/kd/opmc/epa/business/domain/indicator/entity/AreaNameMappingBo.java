/*
 * Pairs one area of an assess form or indicator group with the configuration it was built from.
 * The copy services key these pairs by the configuration's custom area name, so that a source area
 * and a target area with the same name can be matched and their configurations compared.
 */
package kd.opmc.epa.business.domain.indicator.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 区域名称与区域配置、区域分录的映射
 */
public class AreaNameMappingBo {

    /**
     * The area configuration record (normal, plus-minus, attach or custom configuration).
     */
    private final DynamicObject areaConfig;

    /**
     * The area entry row of the form or group that points at the area instance.
     */
    private final DynamicObject areaEntry;

    public AreaNameMappingBo(DynamicObject areaConfig, DynamicObject areaEntry) {
        this.areaConfig = areaConfig;
        this.areaEntry = areaEntry;
    }

    public DynamicObject getAreaConfig() {
        return areaConfig;
    }

    public DynamicObject getAreaEntry() {
        return areaEntry;
    }
}
