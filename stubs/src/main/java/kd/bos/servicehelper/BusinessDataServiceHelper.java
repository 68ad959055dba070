/* Stand-in for the platform's business-data service: whole records from the store. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return DataStore.get().loadByIds(type.getName(), ids);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        // selectProperties is ignored here and whole records are loaded, while the platform fills
        // only the selected properties.
        return DataStore.get().load(entityName, filters, orderBy, -1);
    }

    /**
     * Reads the store directly and keeps no cache, unlike the platform.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entityName) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject object : DataStore.get().loadByIds(entityName, ids)) {
            byId.put(object.getPkValue(), object);
        }
        return byId;
    }

    public static DynamicObject loadSingle(Object id, String entityName) {
        DynamicObject[] found = DataStore.get().loadByIds(entityName, new Object[] {id});
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object id, String entityName, String selectProperties) {
        return loadSingle(id, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = DataStore.get().load(entityName, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
