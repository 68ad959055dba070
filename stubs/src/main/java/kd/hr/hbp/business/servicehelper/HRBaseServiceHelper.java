/*
 * Stand-in for the HR platform's data service of one entity, over the store (standin.DataStore).
 * query/load give whole records; queryOriginal* give flat rows of the selected fields. Where a
 * method takes "Object", it is a filter, an array of filters, or an id.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

/**
 * Reads and writes the records of the entity named at construction through the store returned by
 * DataStore.get(). toFilters turns null into null, passes a QFilter array through, wraps a single
 * QFilter, converts a List, and makes any other value an "id =" filter. The single-record methods
 * ask the store for at most one row, or look up one id, and return null when nothing is found.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    /** A filter, filters or an id as filters. */
    public static QFilter[] toFilters(Object filterOrId) {
        if (filterOrId == null) {
            return null;
        }
        if (filterOrId instanceof QFilter[]) {
            return (QFilter[]) filterOrId;
        }
        if (filterOrId instanceof QFilter) {
            return new QFilter[] {(QFilter) filterOrId};
        }
        if (filterOrId instanceof List) {
            return ((List<?>) filterOrId).toArray(new QFilter[0]);
        }
        return new QFilter[] {new QFilter("id", "=", filterOrId)};
    }

    private static DynamicObject first(DynamicObject[] found) {
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        if (!(type.getProperty(entryName) instanceof EntryProp)) {
            throw new KDException("entity " + entityName + " has no entry " + entryName);
        }
        return new DynamicObject(((EntryProp) type.getProperty(entryName)).getItemType());
    }

    public boolean isExists(Object filterOrId) {
        return DataStore.get().count(entityName, toFilters(filterOrId)) > 0;
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return first(DataStore.get().load(entityName, toFilters(filter), null, 1));
    }

    /** Records by an array of ids, or by an array of filters. */
    public DynamicObject[] loadDynamicObjectArray(Object[] idsOrFilters) {
        if (idsOrFilters instanceof QFilter[]) {
            return DataStore.get().load(entityName, (QFilter[]) idsOrFilters, null, -1);
        }
        return DataStore.get().loadByIds(entityName, idsOrFilters);
    }

    public DynamicObject loadSingle(Object id) {
        return first(DataStore.get().loadByIds(entityName, new Object[] {id}));
    }

    public DynamicObject[] query(QFilter[] filters) {
        return DataStore.get().load(entityName, filters, null, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return DataStore.get().load(entityName, filters, null, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.get().load(entityName, filters, orderBy, -1);
    }

    public DynamicObject queryOne(Object filterOrId) {
        return first(DataStore.get().load(entityName, toFilters(filterOrId), null, 1));
    }

    public DynamicObject queryOne(String selectFields, Object filterOrId) {
        return queryOne(filterOrId);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.get().query(entityName, selectFields, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return DataStore.get().query(entityName, selectFields, filters, null, -1);
    }


    public DynamicObject queryOriginalOne(String selectFields, Object filterOrId) {
        return queryOriginalOne(selectFields, toFilters(filterOrId), null);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = DataStore.get().query(entityName, selectFields, filters, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count(String entityNumber, QFilter[] filters) {
        return DataStore.get().count(entityNumber, filters);
    }

    public Object[] save(DynamicObject[] objects) {
        return DataStore.get().save(objects);
    }

    public Object saveOne(DynamicObject object) {
        return DataStore.get().save(new DynamicObject[] {object})[0];
    }

    public int deleteByFilter(QFilter[] filters) {
        return DataStore.get().delete(entityName, filters);
    }

    public void delete(Object[] ids) {
        DataStore.get().deleteByIds(entityName, ids);
    }

    public void deleteOne(Object id) {
        DataStore.get().deleteByIds(entityName, new Object[] {id});
    }
}
