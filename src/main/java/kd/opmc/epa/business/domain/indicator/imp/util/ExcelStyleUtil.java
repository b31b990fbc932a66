/*
 * Style and layout helpers of the import template: the shared cell styles of a new template
 * workbook, and the field controls of an entity's form by field key, which the validators use to
 * tell field controls from other controls.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportSheetStyle;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelStyleUtil {

    private ExcelStyleUtil() {
    }

    /**
     * @param mergeColEntities entities whose header captions are merged over several columns;
     *                         null for none
     */
    public static ExportSheetStyle getPreViewExportSheetStyle(SXSSFWorkbook workbook, Set<String> mergeColEntities) {
        return new ExportSheetStyle(workbook, mergeColEntities);
    }

    /**
     * One field control per field of the entity, by field key; the form of an entity shows each
     * of its fields in a field control of the same key.
     */
    public static Map<String, ControlAp<?>> getFieldControlApMap(String formId) {
        Map<String, ControlAp<?>> fieldApMap = new HashMap<>(16);
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(formId).getProperties()) {
            FieldAp fieldAp = new FieldAp();
            fieldAp.setKey(property.getName());
            fieldApMap.put(property.getName(), fieldAp);
        }
        return fieldApMap;
    }
}
