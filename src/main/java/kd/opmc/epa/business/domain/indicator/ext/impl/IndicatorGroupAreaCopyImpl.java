/*
 * Default check of the area copy: the filled target instance is saved only when it carries a copy
 * of every indicator entry of the source instance and is an instance of the entity the copy names.
 * A target that lost entries on the way (for example an entry the target type could not take) is
 * not saved, so a group never ends up with a half-copied area.
 */
package kd.opmc.epa.business.domain.indicator.ext.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.ext.IndicatorGroupAreaCopy;

/**
 * 指标分组区域复制默认实现
 */
public class IndicatorGroupAreaCopyImpl implements IndicatorGroupAreaCopy {

    private static final Log LOG = LogFactory.getLog(IndicatorGroupAreaCopyImpl.class);

    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public Boolean copyArea(DynamicObject toAssessForm, DynamicObject toArea, DynamicObject fromArea, String entityName) {
        if (toArea == null || fromArea == null) {
            return Boolean.FALSE;
        }
        String toEntity = toArea.getDataEntityType().getName();
        if (entityName != null && !entityName.equals(toEntity)) {
            LOG.warn("IndicatorGroupAreaCopyImpl.copyArea: target instance is a {} and not a {}", toEntity, entityName);
            return Boolean.FALSE;
        }
        int fromCount = entryCount(fromArea);
        int toCount = entryCount(toArea);
        if (fromCount != toCount) {
            LOG.warn("IndicatorGroupAreaCopyImpl.copyArea: {} of {} entries copied into {}", toCount, fromCount, toEntity);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    private int entryCount(DynamicObject area) {
        if (!area.getDataEntityType().getProperties().containsKey(ENTRY_ENTITY)) {
            return 0;
        }
        DynamicObjectCollection entries = area.getDynamicObjectCollection(ENTRY_ENTITY);
        return entries == null ? 0 : entries.size();
    }
}
