/*
 * Base class for the import validators, holding an enable switch and the DataValidateParams a
 * caller injects. Its role and validate methods are no-op defaults that subclasses override. The
 * helpers turn base-data field values into lookup keys and map field keys to spreadsheet cell
 * positions and header names. getCellIndex and getCellName read per-entity maps from the injected
 * params and the template field config, so setCustomParams must be called before either is used.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.DataValidateParams;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName InnerValidateHandler
 **/
class InnerValidateHandler extends AbstractValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(InnerValidateHandler.class);
    /**
     * Defaults to true; MustFillInValidator returns early when it is false.
     */
    protected boolean enableFlag = true;
    /**
     * Stays null until setCustomParams runs; getCellIndex and getCellName read it without a null
     * check, so it must be set first.
     */
    private DataValidateParams customParams;

    public InnerValidateHandler() {
    }

    public boolean getEnableFlag() {
        return this.enableFlag;
    }

    public void setEnableFlag(boolean enableFlag) {
        this.enableFlag = enableFlag;
    }

    public void setCustomParams(DataValidateParams customParams) {
        this.customParams = customParams;
    }

    public DataValidateParams getDataValidateParams() {
        return this.customParams;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return null;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

    }

    /**
     * Reads the number and name properties named in bdFieldMainPropName from dynamicObject under
     * the customKey prefix. For example, customKey "org." and number property "number" read
     * "org.number" into key "number". A blank property name leaves that key out.
     */
    protected Object getPutWhereKey(DynamicObject dynamicObject, String customKey, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        String realNumber = (String)bdFieldMainPropName.get("number");
        String realName = (String)bdFieldMainPropName.get("name");
        JSONObject jsonObject = new JSONObject();

        if (StringUtils.isNotEmpty(realNumber)) {
            jsonObject.put(realNumber, dynamicObject.get(customKey.concat(realNumber)));
        }

        if (StringUtils.isNotEmpty(realName)) {
            jsonObject.put(realName, dynamicObject.get(customKey.concat(realName)));
        }

        if ("number_name".equalsIgnoreCase(baseDataFormat)) {
            jsonObject.put("$bdSplit", "##");
        }

        // The "id" format takes the object's own id, without the prefix.
        if ("id".equalsIgnoreCase(baseDataFormat)) {
            jsonObject.put("id", dynamicObject.get("id"));
        }

        return this.getPutWhereKey(jsonObject, baseDataFormat, bdFieldMainPropName);
    }

    protected Object getPutWhereKey(JSONObject valueJson, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        return ImportServiceHelper.getPutWhereKey(valueJson, baseDataFormat, bdFieldMainPropName);
    }

    /**
     * Example: fieldKey "org" with format "number" mapped to property "number" gives "org.number".
     * A primary-key property maps to "id", and "number_name" leaves the key unchanged.
     */
    protected String getFieldKey(String fieldKey, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        if (!"number_name".equalsIgnoreCase(baseDataFormat)) {
            Object val = bdFieldMainPropName.get(baseDataFormat);
            String keytmp;
            if (val instanceof PKFieldProp) {
                keytmp = "id";
            } else {
                keytmp = (String)val;
            }

            fieldKey = fieldKey.concat(".").concat(keytmp);
        }

        return fieldKey;
    }

    /**
     * Tries the key as given. If that is blank, it reads the template field's imptattr and tries
     * key.imptattr, falling back to the key plus the current language code from Lang.get(). The
     * result can still be null when neither key is mapped.
     */
    protected String getCellIndex(String fieldKey, String mainEntityId) {
        Map<String, Map<String, DynamicObject>> tplFieldConfig = this.getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
        Map<String, String> cellIndexOfEntities = this.getDataValidateParams().getCellIndexOfEntities(mainEntityId);
        String cellIndex = cellIndexOfEntities.get(fieldKey);
        if (StringUtils.isBlank(cellIndex)) {
            // The template config must hold mainEntityId and the field's level-one key, or this
            // dereference fails.
            DynamicObject fieldDy = tplFieldConfig.get(mainEntityId).get(ImportUtil.getLevelOneKey(fieldKey));
            String dbFormat = fieldDy.getString("imptattr");
            fieldKey = cellIndexOfEntities.get(fieldKey.concat(".").concat(dbFormat)) == null ? fieldKey.concat(".").concat(Lang.get().toString()) : fieldKey.concat(".").concat(dbFormat);
            cellIndex = cellIndexOfEntities.get(fieldKey);
        }

        return cellIndex;
    }

    protected String getCellName(String fieldCellIndex, String mainEntityId) {
        Map<String, String> cellNameIndexOfEntities = this.getDataValidateParams().getCellNameIndexOfEntities(mainEntityId);
        // Logs the whole cell-name map at info level on every call.
        LOGGER.info("============================{}=================================", cellNameIndexOfEntities);
        return cellNameIndexOfEntities.get(fieldCellIndex);
    }

}
