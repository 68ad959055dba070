/*
 * Stand-in for the performance-base module's entity-service base class: the data operations of
 * one entity, handed on to the subclass's HRBaseServiceHelper (and so to the store).
 */
package kd.opmc.pbs.business.domain;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class OpmcEntityService {

    protected abstract HRBaseServiceHelper getServiceHelper();

    public int count(String entityNumber, QFilter[] filters) {
        return getServiceHelper().count(entityNumber, filters);
    }

    public void delete(Object[] ids) {
        getServiceHelper().delete(ids);
    }

    public int deleteByFilter(QFilter[] filters) {
        return getServiceHelper().deleteByFilter(filters);
    }

    public void deleteOne(Long id) {
        getServiceHelper().deleteOne(id);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return getServiceHelper().generateEmptyDynamicObject();
    }

    /** The parent's entry collection, emptied, for the caller to fill with new rows. */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryName) {
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(entryName);
        rows.clear();
        return rows;
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return getServiceHelper().generateEmptyEntryDynamicObject(entryName);
    }

    public boolean isExists(Object filterOrId) {
        return getServiceHelper().isExists(filterOrId);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return getServiceHelper().loadDynamicObject(filter);
    }

    /** Records by an array of ids, or by an array of filters. */
    public DynamicObject[] loadDynamicObjectArray(Object idsOrFilters) {
        if (idsOrFilters instanceof List) {
            return getServiceHelper().loadDynamicObjectArray(((List<?>) idsOrFilters).toArray());
        }
        return getServiceHelper().loadDynamicObjectArray((Object[]) idsOrFilters);
    }

    public DynamicObject loadSingle(Object id) {
        return getServiceHelper().loadSingle(id);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return getServiceHelper().query(filters);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return getServiceHelper().query(selectFields, filters);
    }

    public DynamicObject[] query(String selectFields, Object filterOrId) {
        return getServiceHelper().query(selectFields, HRBaseServiceHelper.toFilters(filterOrId));
    }

    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return getServiceHelper().query("", filters, orderBy);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return getServiceHelper().query(selectFields, filters, orderBy);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return new DataSet(getServiceHelper().queryOriginalCollection(selectFields, filters));
    }

    public DynamicObject queryOne(Object filterOrId) {
        return getServiceHelper().queryOne(filterOrId);
    }

    public DynamicObject queryOne(String selectFields, Object filterOrId) {
        return getServiceHelper().queryOne(selectFields, filterOrId);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return getServiceHelper().queryOriginalArray(selectFields, filters);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return getServiceHelper().queryOriginalArray(selectFields, filters, orderBy);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object filterOrId) {
        return getServiceHelper().queryOriginalOne(selectFields, filterOrId);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBy) {
        return getServiceHelper().queryOriginalOne(selectFields, filters, orderBy);
    }

    /** Saves an array or a collection of records. */
    public Object[] save(Object objects) {
        if (objects instanceof List) {
            @SuppressWarnings("unchecked")
            List<DynamicObject> list = (List<DynamicObject>) objects;
            return getServiceHelper().save(list.toArray(new DynamicObject[0]));
        }
        return getServiceHelper().save((DynamicObject[]) objects);
    }

    public Object saveOne(DynamicObject object) {
        return getServiceHelper().saveOne(object);
    }

    public Object[] update(DynamicObject[] objects) {
        return getServiceHelper().save(objects);
    }

    public Object updateOne(DynamicObject object) {
        return getServiceHelper().saveOne(object);
    }
}
