/*
 * Checks the evaluation type cell of imported indicator rows against the evaltype options of the
 * row's entity: a given value must be the shown name or the stored value of one of them. A bill
 * with an unknown type is dropped and the value is written as its row's error. Entities without
 * an evaltype combo are not checked.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;

/**
 * The evalTypeMap cache lives as long as this instance, so each entity's metadata is read at most
 * once for all the batches one validator checks.
 */
public class IndicatorEvalTypeValidator extends InnerValidateHandler {

    /**
     * The same key names both the cell read from each row and the property looked up in the
     * entity's metadata.
     */
    private static final String EVAL_TYPE = "evaltype";

    /**
     * Allowed names and values per entity, null when the entity has no evaltype combo.
     */
    private final Map<String, Set<String>> evalTypeMap = new HashMap<>(4);

    /**
     * Needs no import context, because the allowed values come from entity metadata alone.
     */
    public IndicatorEvalTypeValidator() {
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        ListIterator<ImportBillData> iterator = billDataList.listIterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            // Bills are grouped by main entity, because different entities can offer different
            // evaltype options.
            Set<String> allowed = getEvalTypes(next.getMainEntityId());
            // Null means the entity has no evaltype combo, so none of this bill's rows are
            // checked.
            if (allowed == null) {
                continue;
            }
            AtomicBoolean canRemove = new AtomicBoolean(false);
            // A data value is either an array of entry rows or a single row object; any other kind
            // leaves the array empty and is skipped.
            next.getData().forEach((key, val) -> {
                JSONArray array = new JSONArray(1);
                if (val instanceof JSONArray) {
                    array = (JSONArray) val;
                } else if (val instanceof JSONObject) {
                    array.add(val);
                }
                for (Object item : array) {
                    JSONObject rowDataJson = (JSONObject) item;
                    Object evalType = ImportServiceHelper.getObjectValue(rowDataJson, EVAL_TYPE);
                    // A missing cell passes. A given cell must match exactly, by its string form;
                    // for example, a cell "2" fits an item whose value is 2, while " 2" does not.
                    if (evalType != null && !allowed.contains(evalType.toString())) {
                        String tip = ResManager.loadKDString("评价类型“%s”不存在。", "IndicatorEvalTypeValidator_0",
                                "opmc-epa-business");
                        importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(),
                                rowDataJson.getInteger("$excelIndex"), String.format(tip, evalType));
                        // The loop goes on after a failure, so every bad row of the bill gets its
                        // own error before the bill is dropped.
                        canRemove.set(true);
                    }
                }
            });
            // Removing through the iterator keeps the list walk valid. The whole bill goes,
            // including its rows that passed.
            if (canRemove.get()) {
                iterator.remove();
            }
        }
    }

    private Set<String> getEvalTypes(String entityName) {
        // containsKey is used rather than a null check so that a cached null (no combo) is not
        // looked up again.
        if (evalTypeMap.containsKey(entityName)) {
            return evalTypeMap.get(entityName);
        }
        Set<String> allowed = null;
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityName).getProperties().get(EVAL_TYPE);
        if (property instanceof ComboProp) {
            allowed = new HashSet<>(8);
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                // Both the item's label in the current locale and its stored value are accepted.
                allowed.add(item.getName().getLocaleValue());
                allowed.add(String.valueOf(item.getValue()));
            }
        }
        evalTypeMap.put(entityName, allowed);
        return allowed;
    }
}
