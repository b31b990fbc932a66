/*
 * Carries the settings one data validation pass needs: required fields, the base data cache, data
 * rule expressions by entity and permission status, phone and email field lists, date and time
 * range pairs, unique key fields, field permission gaps and column index maps. Whole-map fields
 * are replaced outright by their setters. The per-entity fields are filled one entity at a time
 * through setters that create a HashMap on first use. Their getters look up by entity number and
 * mostly return null for an entity that was never registered.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.BaseDataContainer;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;

public class DataValidateParams {

    private static final Log LOGGER = LogFactory.getLog(DataValidateParams.class);

    /**
     * 删除前置sheet
     */
    private final boolean deleteTemplate;
    /**
     * 是否串行模式
     */
    private boolean serialModel;
    /**
     * 必填字段<实体编号, 字段>
     */
    private Map<String, List<IDataEntityProperty>> entity2MustFillInFields;
    /**
     * 基础资料数据缓存
     */
    private BaseDataContainer baseDataContainer;

    /**
     * 实体编号 -> 权限状态 -> 数据规则
     */
    private Table<String, String, BOSExpression> entity2DataRuleScript;
    /**
     * 需要格式化制定字段的电话号码 <实体标记,List<实体内需要格式化的字段编码>>
     */
    private Map<String, List<String>> needFormatTelFields;
    /**
     * 需要格式化制定字段的邮箱<实体标记,List<实体内需要格式化的字段编码>>
     */
    private Map<String, List<String>> needFormatEmailFields;

    /**
     * 日期段字段<实体标记,Map<“开始日期字段编码”,“结束日期字段编码”>>
     */
    private Map<String,Map<String,String>> dateRangeFields;

    /**
     * 时间段字段<实体标记,Map<“开始时间字段编码”,“结束时间字段编码”>>
     */
    private Map<String,Map<String,String>> timeRangeFields;

    /**
     * 开关字段<实体标记,Map<"用于记录的字段编码","关联的开关字段编码">>
     */
    private Map<String,Map<String,String>> marksMap;

    /**
     * 国家与区号映射
     */
    private Map<String, String> countryToAreaCode;
    /**
     * 是否控制基础资料
     */
    private Map<String,Boolean> baseDataCtrlMap = new ConcurrentHashMap<>(16);
    /**
     * 唯一性校验字段 <实体标识, 字段集合>
     */
    private Map<String, List<String>> uniqueKeyFieldsMap;
    /**
     * 无字段权限的实体
     */
    private Map<String, Set<String>> nonFieldPermMap;
    /**
     * 实体字段编码与对应的索引集合<"entityÇname">
     */
    private Map<String, Map<String, String>> cellIndexOfEntities;

    /**
     * 实体字段别名与对应的索引集合<"entityÇname">
     */
    private Map<String, Map<String, String>> cellNameIndexOfEntities;

    private IndImportStart importStart;

    private boolean allowDisableData = false;

    /**
     * Stored and returned unchanged, so its type is decided by whoever sets and reads it.
     */
    private Object customParam;

    /**
     * deleteTemplate is final and has no setter, so it is fixed here for the life of the object;
     * the boolean switches start false.
     */
    public DataValidateParams(boolean deleteTemplate) {
        this.deleteTemplate = deleteTemplate;
    }


    /**
     * cellIndexOfEntities has no default, so setCellIndexOfEntities must have run before this
     * lookup; it returns one entity's inner map, or null for an unknown entity.
     */
    public Map<String, String> getCellIndexOfEntities(String entityNum) {
        return cellIndexOfEntities.get(entityNum);
    }

    public void setCellIndexOfEntities(Map<String, Map<String, String>> cellIndexOfEntities) {
        this.cellIndexOfEntities = cellIndexOfEntities;
    }

    /**
     * Logs the entity number and the whole alias map at info level on every call before the
     * lookup, which also needs setCellNameIndexOfEntities to have run first.
     */
    public Map<String, String> getCellNameIndexOfEntities(String entityNum) {
        LOGGER.info("============================entityNum:{}=================================",entityNum);
        LOGGER.info("===============cellNameIndexOfEntities:{}===========",cellNameIndexOfEntities);
        return cellNameIndexOfEntities.get(entityNum);
    }

    public void setCellNameIndexOfEntities(Map<String, Map<String, String>> cellNameIndexOfEntities) {
        this.cellNameIndexOfEntities = cellNameIndexOfEntities;
    }

    public boolean getDeleteTemplate() {
        return this.deleteTemplate;
    }

    public Map<String, List<String>> getUniqueKeyFieldsMap() {
        return uniqueKeyFieldsMap;
    }

    public void setUniqueKeyFieldsMap(Map<String, List<String>> uniqueKeyFieldsMap) {
        this.uniqueKeyFieldsMap = uniqueKeyFieldsMap;
    }

    /**
     * Starts as an empty ConcurrentHashMap, so callers can add entries without calling the setter
     * first; the setter swaps in whatever map it is given.
     */
    public Map<String,Boolean> getBaseDataCtrlMap() {
        return baseDataCtrlMap;
    }

    public void setBaseDataCtrlMap(Map<String,Boolean> baseDataCtrlMap) {
        this.baseDataCtrlMap = baseDataCtrlMap;
    }

    public boolean isSerialModel() {
        return serialModel;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }

    public Map<String, List<IDataEntityProperty>> getEntity2MustFillInFields() {
        return entity2MustFillInFields;
    }

    public void setEntity2MustFillInFields(Map<String, List<IDataEntityProperty>> entity2MustFillInFields) {
        this.entity2MustFillInFields = entity2MustFillInFields;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    /**
     * Returns null both when no entity has registered phone fields and when this entity has none,
     * so callers handle a single null case.
     */
    public List<String> getNeedFormatTelFields(String entityNum) {
        if (needFormatTelFields == null){
            return null;
        }
        return needFormatTelFields.get(entityNum);
    }

    /**
     * The backing map is created on the first call; a second call with the same entity number
     * replaces that entity's list instead of merging into it.
     */
    public void setNeedFormatTelFields(String entityNum,List<String> needFormatTelFields) {
        if (this.needFormatTelFields == null){
            this.needFormatTelFields = new HashMap<>();
        }
        this.needFormatTelFields.put(entityNum,needFormatTelFields);
    }

    public List<String> getNeedFormatEmailFields(String entityNum) {
        if (needFormatEmailFields == null){
            return null;
        }
        return needFormatEmailFields.get(entityNum);
    }

    /**
     * Email fields follow the same lazy creation and replace-on-duplicate rule as the phone
     * fields.
     */
    public void setNeedFormatEmailFields(String entityNum,List<String> needFormatEmailFields) {
        if (this.needFormatEmailFields == null){
            this.needFormatEmailFields = new HashMap<>();
        }
        this.needFormatEmailFields.put(entityNum,needFormatEmailFields);
    }

    /**
     * Guava Table.get returns null when no expression exists for this entity and permission status
     * pair; the table itself must have been set first.
     */
    public BOSExpression getEntity2DataRuleScript(String entityNum,String permissionStatus) {
        return entity2DataRuleScript.get(entityNum,permissionStatus);
    }

    public void setEntity2DataRuleScript(Table<String, String, BOSExpression> entity2DataRuleScript) {
        this.entity2DataRuleScript = entity2DataRuleScript;
    }

    public Map<String, String> getCountryToAreaCode() {
        return countryToAreaCode;
    }

    public void setCountryToAreaCode(Map<String, String> countryToAreaCode) {
        this.countryToAreaCode = countryToAreaCode;
    }

    /**
     * When no entity has been registered, this returns a new empty set; for an entity missing from
     * an existing map it returns null, so callers see two different empty results.
     */
    public Set<String> getNonFieldPermMap(String entityNum) {
        if (nonFieldPermMap == null){
            return new HashSet<>();
        }
        return nonFieldPermMap.get(entityNum);
    }

    public void setNonFieldPermMap(String entityNum,Set<String> nonFieldPermMap) {
        if (this.nonFieldPermMap == null){
            this.nonFieldPermMap = new HashMap<>();
        }
        this.nonFieldPermMap.put(entityNum, nonFieldPermMap);
    }

    public Map<String, String> getDateRangeFields(String entityNum) {
        if (dateRangeFields == null){
            return null;
        }
        return dateRangeFields.get(entityNum);
    }

    /**
     * Each inner map pairs a start date field code with its end date field code for that entity;
     * registering the same entity again replaces the whole inner map.
     */
    public void setDateRangeFields(String entityNum,Map<String, String> dateRangeFields) {
        if (this.dateRangeFields == null){
            this.dateRangeFields = new HashMap<>();
        }
        this.dateRangeFields.put(entityNum, dateRangeFields);
    }

    public Map<String, String> getTimeRangeFields(String entityNum) {
        if (timeRangeFields == null){
            return null;
        }
        return timeRangeFields.get(entityNum);
    }

    /**
     * Time ranges use the same start-to-end pairing and lazy map creation as the date ranges.
     */
    public void setTimeRangeFields(String entityNum,Map<String, String> timeRangeFields) {
        if (this.timeRangeFields == null){
            this.timeRangeFields = new HashMap<>();
        }
        this.timeRangeFields.put(entityNum, timeRangeFields);
    }

    public IndImportStart getImportStart() {
        return importStart;
    }

    public void setImportStart(IndImportStart importStart) {
        this.importStart = importStart;
    }

    public Object getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Object customParam) {
        this.customParam = customParam;
    }

    public boolean isAllowDisableData() {
        return allowDisableData;
    }

    public void setAllowDisableData(boolean allowDisableData) {
        this.allowDisableData = allowDisableData;
    }

    /**
     * This getter has no null guard, so setMarksMap must have been called for some entity first;
     * for an unregistered entity it returns null.
     */
    public Map<String, String> getMarksMap(String entityNum) {
        return marksMap.get(entityNum);
    }

    public void setMarksMap(String entityNum,Map<String, String> marksMap) {
        if (this.marksMap == null){
            this.marksMap = new HashMap<>();
        }
        this.marksMap.put(entityNum, marksMap);
    }
}
