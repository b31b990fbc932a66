// Small working replacement of a sibling module: the base of the entity services, passing every
// call on to the entity's HRBaseServiceHelper over the in-memory store.
package kd.opmc.pbs.business.domain;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Passes every query, load, save, update and delete straight on to the HRBaseServiceHelper that a
 * subclass returns from getServiceHelper, with no checks or conversion of its own.
 * getServiceHelper is called anew on each call, so the subclass alone decides which entity all of
 * these methods act on.
 */
public abstract class BaseOpmcEntityService {

    protected abstract HRBaseServiceHelper getServiceHelper();

    public String getEntityName() {
        return getServiceHelper().getEntityName();
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return getServiceHelper().query(selectFields, filters);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return getServiceHelper().query(selectFields, filters, orderBy);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return getServiceHelper().query(filters);
    }

    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return getServiceHelper().query(filters, orderBy);
    }

    public DynamicObject queryOne(Object pk) {
        return getServiceHelper().queryOne(pk);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return getServiceHelper().queryOne(selectFields, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return getServiceHelper().queryOne(selectFields, filters);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return getServiceHelper().queryOne(filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        return getServiceHelper().queryOne(selectFields, filters, orderBy);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return getServiceHelper().queryOriginalCollection(selectFields, filters);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return getServiceHelper().queryOriginalArray(selectFields, filters);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return getServiceHelper().queryOriginalArray(selectFields, filters, orderBy);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return getServiceHelper().queryOriginalOne(selectFields, filters);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBy) {
        return getServiceHelper().queryOriginalOne(selectFields, filters, orderBy);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return getServiceHelper().queryOriginalOne(selectFields, filter);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return getServiceHelper().queryOriginalOne(selectFields, pk);
    }

    public DynamicObject loadSingle(Object pk) {
        return getServiceHelper().loadSingle(pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return getServiceHelper().loadDynamicObject(filter);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return getServiceHelper().loadDynamicObject(filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return getServiceHelper().loadDynamicObjectArray(filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return getServiceHelper().loadDynamicObjectArray(pks);
    }

    public DynamicObject[] loadDynamicObjectArray(String entityName, Object[] pks) {
        return getServiceHelper().loadDynamicObjectArray(entityName, pks);
    }

    public kd.bos.algo.DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy) {
        return getServiceHelper().queryDataSet(algoKey, selectFields, filters, orderBy);
    }

    public boolean isExists(QFilter[] filters) {
        return getServiceHelper().isExists(filters);
    }

    public int count(String selectFields, QFilter[] filters) {
        return getServiceHelper().count(selectFields, filters);
    }

    public int count(QFilter[] filters) {
        return getServiceHelper().count(filters);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return getServiceHelper().generateEmptyDynamicObject();
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return getServiceHelper().generateEmptyEntryDynamicObject(entryName);
    }

    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryName) {
        return getServiceHelper().generateEmptyEntryCollection(parent, entryName);
    }

    public Object saveOne(DynamicObject obj) {
        return getServiceHelper().saveOne(obj);
    }

    public Object[] save(DynamicObject[] objs) {
        return getServiceHelper().save(objs);
    }

    public Object[] save(DynamicObjectCollection objs) {
        return getServiceHelper().save(objs);
    }

    public Object[] update(DynamicObject[] objs) {
        return getServiceHelper().update(objs);
    }

    public Object updateOne(DynamicObject obj) {
        return getServiceHelper().updateOne(obj);
    }

    public void updateDatas(DynamicObject[] objs) {
        getServiceHelper().updateDatas(objs);
    }

    public int deleteByFilter(QFilter[] filters) {
        return getServiceHelper().deleteByFilter(filters);
    }

    public void delete(Object[] pks) {
        getServiceHelper().delete(pks);
    }

    public void delete(List<?> pks) {
        getServiceHelper().delete(pks);
    }

    public void deleteOne(Object pk) {
        getServiceHelper().deleteOne(pk);
    }
}
