/*
 * Checks imported indicator rows against the indicator records already stored for each sheet's
 * area instance. It removes from the caller's list every bill data block that has a failing row.
 * For each block, the sheet name selects the area configuration: the entity name decides which
 * fields are queried, and the area instance limits the query. The result becomes an id list, a
 * name list, an id-to-name map and an id-to-editable map. Rows that carry an id are treated as
 * updates and checked for id format, existence, editability and name clashes. Rows without an id
 * are additions and only have their name checked. Every failure is written to the import log and
 * marks the whole block for removal.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;

/**
 * Validator that reports the DEFAULT order role and reads all of its settings from the import
 * context captured when it is built.
 */
public class IndicatorNameValidator extends InnerValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(IndicatorNameValidator.class);
    /**
     * Supplies the task id, the group flag and the per-sheet area configuration, all read inside
     * validate.
     */
    private ImportContext importContext;

    public IndicatorNameValidator(IndImportStart importStart) {
        this.importContext = importStart.getImportContext();
    }

    /** 非负整数（不包括0） */
    private Pattern pattern = Pattern.compile("^[1-9]\\d*$");

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // A ListIterator lets the current block be removed in the middle of the loop without a
        // ConcurrentModificationException.
        ListIterator<ImportBillData> iterator = billDataList.listIterator();
        // 是否查集团配置表
        Long taskId = this.importContext.getTaskId();
        boolean isGroup = this.importContext.getGroupFlag();
        Long processDefNode;
        Long processRunNode;
        // The run node and definition node are looked up only for a non-zero task id; a null or
        // zero task id sets both to 0.
        if (taskId != null && taskId != 0) {
            HRBaseServiceHelper tasKServiceHelper = new HRBaseServiceHelper("pbs_flowrutask");
            DynamicObject taskObj = tasKServiceHelper.queryOne(taskId);
            // The run node id is read from the task's flowrunode reference.
            processRunNode = taskObj.getLong("flowrunode.id");
            // 查流程节点 查流程预设行号
            FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE =
                    new FlowRuProcApplicationService();
            processDefNode = FLOW_RU_PROC_APPLICATION_SERVICE.queryDefNodeByTaskId(taskId);
        } else {
            processDefNode = 0L;
            processRunNode = 0L;
        }
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            String sheetName = next.getSheetName();
            // The sheet name is the key into the area configuration, so every imported sheet needs
            // an entry that holds entityName and areainstance.
            Map<String, Map<String, Object>> areaConfigMap = this.importContext.getAreaConfigMap();
            Map<String, Object> areaMap = areaConfigMap.get(sheetName);
            String entityName = (String)areaMap.get("entityName");
            // An AtomicBoolean is used because the flag is set inside the forEach lambda, which
            // can only capture effectively final locals; a single failing row sets it.
            AtomicBoolean canRemove = new AtomicBoolean(false);
            Long areaInstance = (Long)areaMap.get("areainstance");
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
            List<String> ids;
            List<String> names;
            Map<Long, String> nameMap;
            Map<Long, Boolean> isEditableMap;
            // 用途指标_关联的通用指标
            if(entityName.equals("epa_attachareaind_assign")) {
                DynamicObject[] instance = hrBaseServiceHelper.query(
                        "id, keyactname, indctrnumber, addnodeindex, flowrutask.flowrunode",
                        new QFilter[] {new QFilter("instanceid", "in", areaInstance)});
                // Ids are kept as strings so that the row's id value, whether a number or text,
                // can be matched through its toString form.
                ids = Arrays.stream(instance).map(ins -> String.valueOf(ins.getLong("id"))).collect(Collectors.toList());
                names = Arrays.stream(instance).map(ins -> ins.getString("keyactname")).collect(Collectors.toList());
                // If an id appears twice, the merge function keeps the later value, so toMap does
                // not throw IllegalStateException.
                nameMap = Arrays.stream(instance)
                        .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("keyactname"), (v1, v2) -> v2));
                isEditableMap = Arrays.stream(instance)
                        .collect(Collectors.toMap(x -> x.getLong("id"), y -> Boolean.FALSE, (v1, v2) -> v2));
                // 用途指标
            } else if (entityName.equals("epa_attachareaind")) {
                DynamicObject[] instance = hrBaseServiceHelper
                        .query("id, keyactname, indctrnumber, addnodeindex", new QFilter[] {new QFilter("instanceid", "in", areaInstance)});
                ids = Arrays.stream(instance).map(ins -> String.valueOf(ins.getLong("id"))).collect(Collectors.toList());
                names = Arrays.stream(instance).map(ins -> ins.getString("keyactname")).collect(Collectors.toList());
                nameMap = Arrays.stream(instance)
                        .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("keyactname"), (v1, v2) -> v2));
                isEditableMap = Arrays.stream(instance)
                        .collect(Collectors.toMap(x -> x.getLong("id"), y -> Boolean.FALSE, (v1, v2) -> v2));
            } else if (entityName.equals("epa_genareaind_assign") || entityName.equals("epa_addsubareaind_assign")) {
                DynamicObject[] instance = hrBaseServiceHelper.query(
                        "id, indctrname, indctrnumber, addnodeindex, flowrutask.flowrunode, iseditable",
                        new QFilter[] {new QFilter("instanceid", "in", areaInstance)});
                ids = Arrays.stream(instance).map(ins -> String.valueOf(ins.getLong("id"))).collect(Collectors.toList());
                names = Arrays.stream(instance).map(ins -> ins.getString("indctrname")).collect(Collectors.toList());
                nameMap = Arrays.stream(instance)
                        .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("indctrname"), (v1, v2) -> v2));
                isEditableMap = Arrays.stream(instance)
                        .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getBoolean("iseditable"), (v1, v2) -> v2));
                // 通用指标、自用指标
            } else if (entityName.equals("epa_genareaindicator") || entityName.equals("epa_addsubareaind")) {
                DynamicObject[] instance = hrBaseServiceHelper.query(
                        "id, indctrname, indctrnumber, addnodeindex, iseditable",
                        new QFilter[] {new QFilter("instanceid", "in", areaInstance)});
                ids = Arrays.stream(instance).map(ins -> String.valueOf(ins.getLong("id"))).collect(Collectors.toList());
                names = Arrays.stream(instance).map(ins -> ins.getString("indctrname")).collect(Collectors.toList());
                nameMap = Arrays.stream(instance)
                        .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("indctrname"), (v1, v2) -> v2));
                isEditableMap = Arrays.stream(instance)
                        .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getBoolean("iseditable"), (v1, v2) -> v2));
            } else {
                // For any other entity every collection is empty: each row with an id then fails
                // the existence check, and no name can clash.
                ids = new ArrayList<>(10);
                names = new ArrayList<>(10);
                nameMap = new HashMap<>(16);
                isEditableMap = new HashMap<>(16);
            }
            // A value is either a JSONArray of rows or a single JSONObject row, which is wrapped
            // in a one-element array. Any other value leaves the array empty, so nothing is
            // checked for that key.
            next.getData().forEach((key, val) -> {
                JSONArray array = new JSONArray(1);
                if (val instanceof JSONArray) {
                    array = (JSONArray)val;
                } else if (val instanceof JSONObject) {
                    array.add(val);
                }
                for (Object item : array) {
                    JSONObject rowDataJson = (JSONObject)item;
                    // The Excel row index is passed to the log so that each message points at its
                    // source row.
                    Integer index = rowDataJson.getInteger("$excelIndex");
                    Object idValue = ImportServiceHelper.getObjectValue(rowDataJson, "id");
                    // 有ID则表示为更新
                    if (idValue != null) {
                        // id合法性校验
                        if(!isPositiveIntegerOrString(idValue)) {
                            String tip =
                                    MessageFormat.format(ResManager.loadKDString("ID必须是数字的组合。", "IndicatorNameValidator_2", "opmc-epa-business", new Object[0]), idValue.toString());
                            importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                            canRemove.set(true);
                            continue;
                        }
                        // id存在性校验
                        if (!ids.contains(idValue.toString())) {
                            String tip =
                                    MessageFormat.format(ResManager.loadKDString("不存在指标ID为{0}的指标，不支持更新。", "IndicatorNameValidator_3", "opmc-epa-business", new Object[0]), idValue.toString());
                            importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                            canRemove.set(true);
                            continue;
                        }
                        // 是否可编辑校验
                        boolean isEditable = isEditableMap.get(Long.parseLong(idValue.toString()));
                        // 导入到编制中且用途指标不可编辑
                        if (!isGroup && taskId != null && taskId  != 0 && !isEditable) {
                            String tip =
                                    MessageFormat.format(ResManager.loadKDString("不可编辑的指标不支持更新", "IndicatorNameValidator_4", "opmc-epa-business", new Object[0]), idValue.toString());
                            importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                            canRemove.set(true);
                        }
                        // 重名校验
                        Object nameValue;
                        // The name column follows the entity: keyactname for usage indicators and
                        // indctrname for the rest.
                        if (entityName.equals("epa_attachareaind_assign") || entityName.equals("epa_attachareaind")) {
                            nameValue = ImportServiceHelper.getObjectValue(rowDataJson, "keyactname");
                        } else {
                            nameValue = ImportServiceHelper.getObjectValue(rowDataJson, "indctrname");
                        }
                        // Keeping the indicator's own current name is allowed; taking another
                        // record's name is not. Example: existing records {1:"A", 2:"B"}. Row id 1
                        // named "B" fails, while id 1 named "A" or "C" passes.
                        if (nameValue != null && names.contains(nameValue) && !nameValue.equals(nameMap.get(Long.parseLong(idValue.toString())))) {
                            String tip =
                                    MessageFormat.format(ResManager.loadKDString("与区域中已有指标“{0}”重名，不支持添加。", "IndicatorNameValidator_0", "opmc-epa-business", new Object[0]), nameValue);
                            importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                            canRemove.set(true);
                        }
                    } else {
                        Object nameValue;
                        if (entityName.equals("epa_attachareaind_assign") || entityName.equals("epa_attachareaind")) {
                            nameValue = ImportServiceHelper.getObjectValue(rowDataJson, "keyactname");
                        } else {
                            nameValue = ImportServiceHelper.getObjectValue(rowDataJson, "indctrname");
                        }
                        // For a new row, any exact match with an existing name in the area fails.
                        if (nameValue != null && names.contains(nameValue)) {
                            String tip =
                                    MessageFormat.format(ResManager.loadKDString("与区域中已有指标“{0}”重名，不支持添加。", "IndicatorNameValidator_0", "opmc-epa-business", new Object[0]), nameValue);
                            importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                            canRemove.set(true);
                        }
                    }
                }
            });
            // One bad row drops the whole block from the list, so none of its rows reach later
            // processing.
            if (canRemove.get()) {
                iterator.remove();
            }
        }
    }

    /**
     * 判断对象是否为正整数（字符串或Number类型）
     * @param obj 输入对象
     * @return 是否为正整数
     */
    private boolean isPositiveIntegerOrString(Object obj) {
        // 处理Number类型
        if (obj instanceof Number) {
            Number number = (Number)obj;
            // For a Number, only the long value is tested, so any value above zero passes.
            return number.longValue() > 0;
        }

        // 处理String类型
        if (obj instanceof String) {
            String str = (String)obj;
            // A String must be made only of digits and start with 1 to 9. "12" passes, while
            // "012", "0", "+5" and " 12" fail.
            Matcher matcher = this.pattern.matcher(str);
            return matcher.matches();
        }

        // Any other type, such as Boolean or null, is rejected.
        return false;
    }
}
