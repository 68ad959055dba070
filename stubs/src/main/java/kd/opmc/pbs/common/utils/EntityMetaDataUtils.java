/* Stand-in for the performance-base module's metadata helper: names of drop-down items. */
package kd.opmc.pbs.common.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;

public final class EntityMetaDataUtils {

    private EntityMetaDataUtils() {
    }

    /**
     * The display name of the item with this value in the drop-down field of the entity (a field
     * of the entity or of one of its entries); null when the field or the item is not there.
     */
    public static String getEntityComboFieldItemName(String entityNumber, String fieldName, String value) {
        IDataEntityProperty field = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().get(fieldName);
        if (!(field instanceof ComboProp) || value == null) {
            return null;
        }
        return ((ComboProp) field).getItemByName(value);
    }
}
