/*
 * Turns parsed import bills into objects of the area entity for CallSingleOperationTask. Every
 * bill gives one object whose pk is the bill's pk id. A bill updating a stored row starts from
 * that row, so fields the template does not carry (sequence, references set elsewhere) keep their
 * values; a new bill starts from the blank object. The row's cells are then copied in: combo
 * fields turn their shown name into the stored value, and reference cells given by number or name
 * (indctrtype, intervalscore) stay JSONObjects, which the task resolves against the indicator
 * types and the score system. The area instance of the bill's sheet is set as instanceid.
 */
package kd.opmc.epa.business.domain.indicator.imp.save;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;

public class DataConvertDynamicObject {

    private final IndImportStart importStart;

    private final IndSaveOpDispatcher dispatcher;

    public DataConvertDynamicObject(IndImportStart importStart, IndSaveOpDispatcher dispatcher) {
        this.importStart = importStart;
        this.dispatcher = dispatcher;
    }

    /**
     * @param billDatas         bills of one sheet
     * @param existsEntityDyMap stored objects by pk to start updates from; null loads them from
     *                          the store
     * @param blankDynamicObject blank object of the sheet's entity
     * @return one object per bill, in the bills' order
     */
    public DynamicObject[] toDynamicObject(List<ImportBillData> billDatas, Map<Object, DynamicObject> existsEntityDyMap,
            DynamicObject blankDynamicObject) {
        long start = System.currentTimeMillis();
        String entityName = blankDynamicObject.getEntityName();
        Map<Object, DynamicObject> exists = existsEntityDyMap == null ? loadExists(entityName, billDatas)
                : existsEntityDyMap;
        Map<String, Map<String, Object>> comboValues = getComboValues(entityName);
        Map<String, Map<String, Object>> areaConfigMap = importStart.getImportContext().getAreaConfigMap();
        List<DynamicObject> objects = new ArrayList<>(billDatas.size());
        for (ImportBillData billData : billDatas) {
            JSONObject row = billData.getData() == null ? null : billData.getData().getJSONObject(billData.getMainEntityId());
            if (row == null) {
                continue;
            }
            DynamicObject stored = exists.get(billData.getPkId());
            DynamicObject object = new DynamicObject(entityName);
            object.getValues().putAll((stored == null ? blankDynamicObject : stored).getValues());
            for (Map.Entry<String, Object> cell : row.entrySet()) {
                String key = cell.getKey();
                if ("$excelIndex".equals(key) || "id".equals(key)) {
                    continue;
                }
                Object value = cell.getValue();
                Map<String, Object> combo = comboValues.get(key);
                if (combo != null && value != null && combo.containsKey(value.toString())) {
                    value = combo.get(value.toString());
                }
                object.set(key, value);
            }
            object.set("id", billData.getPkId());
            Map<String, Object> areaMap = areaConfigMap.get(billData.getSheetName());
            if (areaMap != null && areaMap.get("areainstance") != null) {
                object.set("instanceid", areaMap.get("areainstance"));
            }
            objects.add(object);
        }
        importStart.getMonitor().addExpenseStatistics(dispatcher.getName() + "_convert",
                System.currentTimeMillis() - start, false);
        return objects.toArray(new DynamicObject[0]);
    }

    private Map<Object, DynamicObject> loadExists(String entityName, List<ImportBillData> billDatas) {
        List<Object> pks = new ArrayList<>(billDatas.size());
        billDatas.forEach(billData -> pks.add(billData.getPkId()));
        Map<Object, DynamicObject> exists = new HashMap<>(billDatas.size());
        for (DynamicObject stored : new HRBaseServiceHelper(entityName).loadDynamicObjectArray(pks.toArray())) {
            exists.put(stored.getPkValue(), stored);
        }
        return exists;
    }

    /**
     * Shown name to stored value of every combo field of the entity.
     */
    private static Map<String, Map<String, Object>> getComboValues(String entityName) {
        Map<String, Map<String, Object>> comboValues = new HashMap<>(8);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (!(property instanceof ComboProp)) {
                continue;
            }
            Map<String, Object> values = new HashMap<>(8);
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                values.put(item.getName().getLocaleValue(), item.getValue());
            }
            comboValues.put(property.getName(), values);
        }
        return comboValues;
    }
}
