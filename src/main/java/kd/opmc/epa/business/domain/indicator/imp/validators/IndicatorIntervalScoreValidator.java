/*
 * Checks the score interval names of imported indicator rows. A row that gives an interval name
 * ("intervalscore.name") must name an interval of the score system its area scores with: the score
 * system of the area configuration in a normal indicator area, otherwise the one given with the
 * import; these are the intervals the save step resolves the name against. Rows whose evaluation
 * mode is system input are skipped, because their interval is cleared when they are saved. A bill
 * with an unknown name is dropped and the name is written as its row's error.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;

public class IndicatorIntervalScoreValidator extends InnerValidateHandler {

    private final ImportContext importContext;

    /**
     * Interval names allowed on each sheet, worked out once per sheet.
     */
    private final Map<String, Set<String>> intervalNameMap = new HashMap<>(4);

    public IndicatorIntervalScoreValidator(IndImportStart importStart) {
        this.importContext = importStart.getImportContext();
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
            String sheetName = next.getSheetName();
            String sysInputName = getSysInputName(next.getMainEntityId());
            AtomicBoolean canRemove = new AtomicBoolean(false);
            next.getData().forEach((key, val) -> {
                JSONArray array = new JSONArray(1);
                if (val instanceof JSONArray) {
                    array = (JSONArray) val;
                } else if (val instanceof JSONObject) {
                    array.add(val);
                }
                for (Object item : array) {
                    JSONObject rowDataJson = (JSONObject) item;
                    Object name = ImportServiceHelper.getObjectValue(rowDataJson, "intervalscore.name");
                    if (name == null) {
                        continue;
                    }
                    Object evalMode = ImportServiceHelper.getObjectValue(rowDataJson, "evalmode");
                    if (evalMode != null && (EvalModeEnum.SYS_INPUT.getCode().equals(evalMode.toString())
                            || evalMode.toString().equals(sysInputName))) {
                        continue;
                    }
                    if (!getIntervalNames(sheetName).contains(name.toString())) {
                        String tip = ResManager.loadKDString("评分间隔“%s”不在评分体系的评分间隔中。", "IndicatorIntervalScoreValidator_0",
                                "opmc-epa-business");
                        importLog.writeRowLog(sheetName, next.getStartIndex(), next.getEndIndex(),
                                rowDataJson.getInteger("$excelIndex"), String.format(tip, name));
                        canRemove.set(true);
                    }
                }
            });
            if (canRemove.get()) {
                iterator.remove();
            }
        }
    }

    private Set<String> getIntervalNames(String sheetName) {
        return intervalNameMap.computeIfAbsent(sheetName, name -> {
            Map<String, Object> areaMap = importContext.getAreaConfigMap().get(name);
            Long scoreSystemId = importContext.getScoreSystemId();
            if (areaMap != null && IndAreaRegEnum.GEN_AREA_IND.getAreaRegId().equals(areaMap.get("areaRegId"))) {
                DynamicObject conf = new HRBaseServiceHelper(IndAreaRegEnum.GEN_AREA_IND.getAreaConfEntity())
                        .queryOne(areaMap.get("confid"));
                if (conf != null) {
                    scoreSystemId = conf.getLong("scoresystem.id");
                }
            }
            Set<String> names = new HashSet<>(8);
            DynamicObject scoreSystem = scoreSystemId == null ? null
                    : new HRBaseServiceHelper("hbss_scoresystem").queryOne(scoreSystemId);
            if (scoreSystem != null) {
                for (DynamicObject interval : scoreSystem.getDynamicObjectCollection("systeminterval")) {
                    String intervalName = interval.getString("scoreinterval.name");
                    if (intervalName != null) {
                        names.add(intervalName);
                    }
                }
            }
            return names;
        });
    }

    /**
     * Shown name of the system-input evaluation mode in the entity's evalmode combo, if it has
     * one.
     */
    private static String getSysInputName(String entityName) {
        IDataEntityProperty evalMode = EntityMetadataCache.getDataEntityType(entityName).getProperties().get("evalmode");
        if (evalMode instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) evalMode).getComboItems()) {
                if (EvalModeEnum.SYS_INPUT.getCode().equals(item.getValue())) {
                    return item.getName().getLocaleValue();
                }
            }
        }
        return null;
    }
}
