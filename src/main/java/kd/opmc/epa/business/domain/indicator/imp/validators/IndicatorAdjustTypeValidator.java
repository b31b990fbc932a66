/*
 * Checks the adjusted score limits of imported indicator rows against the adjust type of their
 * area. In a normal indicator area that allows reverse points with an adjust type other than the
 * NORMAL one, every row must give both the lower and the upper adjusted score limit (the template
 * marks both columns must-fill for such areas); with the NORMAL type the limits are taken from the
 * area configuration when the rows are saved. A bill with a missing limit is dropped and the
 * missing column is written as its row's error.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;

public class IndicatorAdjustTypeValidator extends InnerValidateHandler {

    private static final String[] LIMIT_FIELDS = {"minevalscore", "maxevalscore"};

    private final ImportContext importContext;

    /**
     * Whether each sheet's rows need the limits, worked out once per sheet.
     */
    private final Map<String, Boolean> needLimitMap = new HashMap<>(4);

    public IndicatorAdjustTypeValidator(IndImportStart importStart) {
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
            if (!needLimit(sheetName)) {
                continue;
            }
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
                    Integer index = rowDataJson.getInteger("$excelIndex");
                    for (String field : LIMIT_FIELDS) {
                        if (ImportServiceHelper.getObjectValue(rowDataJson, field) == null) {
                            String tip = ResManager.loadKDString("该区域的调整方式要求填写“%s”。", "IndicatorAdjustTypeValidator_0",
                                    "opmc-epa-business");
                            importLog.writeRowLog(sheetName, next.getStartIndex(), next.getEndIndex(), index,
                                    String.format(tip, getCaption(sheetName, field)));
                            canRemove.set(true);
                        }
                    }
                }
            });
            if (canRemove.get()) {
                iterator.remove();
            }
        }
    }

    private boolean needLimit(String sheetName) {
        return needLimitMap.computeIfAbsent(sheetName, name -> {
            Map<String, Object> areaMap = importContext.getAreaConfigMap().get(name);
            if (areaMap == null || !IndAreaRegEnum.GEN_AREA_IND.getAreaRegId().equals(areaMap.get("areaRegId"))) {
                return false;
            }
            DynamicObject conf = new HRBaseServiceHelper(IndAreaRegEnum.GEN_AREA_IND.getAreaConfEntity())
                    .queryOne(areaMap.get("confid"));
            return conf != null && conf.getBoolean("reversepoints")
                    && !AdjustTypeEnum.NORMAL.getValue().equals(conf.getString("adjusttype"));
        });
    }

    private String getCaption(String sheetName, String field) {
        Map<String, String> cellIndex = importContext.getCellIndexOfEntities().get(sheetName);
        Map<String, String> cellName = importContext.getCellNameIndexOfEntities().get(sheetName);
        String letter = cellIndex == null ? null : cellIndex.get(field);
        String caption = letter == null || cellName == null ? null : cellName.get(letter);
        return caption == null ? field : caption;
    }
}
