/*
 * Checks the score cells of imported indicator rows and drops every bill that has a bad one. The
 * indicator score, weight and the adjusted score limits must be numbers; the indicator score must
 * lie within the score system's minimum and maximum score given with the import (when both are
 * given); and the lower limit may not exceed the upper limit. Each failure is written as an error
 * of its row naming the column's caption.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;

/**
 * Every row of a bill is checked and logged before the bill is dropped, so one import reports all
 * of a bill's score errors at once.
 */
public class IndicatorScoreValidator extends InnerValidateHandler {

    /**
     * 需为数值的分值字段
     */
    private static final String[] NUMBER_FIELDS = {"indctrscore", "weight", "minevalscore", "maxevalscore"};

    /**
     * Supplies the score range and the column captions used in the messages.
     */
    private final ImportContext importContext;

    public IndicatorScoreValidator(IndImportStart importStart) {
        this.importContext = importStart.getImportContext();
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        ListIterator<ImportBillData> iterator = billDataList.listIterator();
        // Read once per call. If either bound is null, the range check below is skipped for every
        // row.
        BigDecimal minScore = importContext.getMinScore();
        BigDecimal maxScore = importContext.getMaxScore();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            String sheetName = next.getSheetName();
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
                    // Each non-numeric field gives its own error. For example, weight "abc" fails,
                    // while " 12.5 " passes because toNumber trims it.
                    for (String field : NUMBER_FIELDS) {
                        Object value = ImportServiceHelper.getObjectValue(rowDataJson, field);
                        if (value != null && toNumber(value) == null) {
                            String tip = ResManager.loadKDString("“%1$s”的值“%2$s”不是数值。", "IndicatorScoreValidator_0",
                                    "opmc-epa-business");
                            importLog.writeRowLog(sheetName, next.getStartIndex(), next.getEndIndex(), index,
                                    String.format(tip, getCaption(sheetName, field), value));
                            canRemove.set(true);
                        }
                    }
                    // A score that is not a number gives null here, so it gets only the number
                    // error above and no range error as well.
                    BigDecimal score = toNumber(ImportServiceHelper.getObjectValue(rowDataJson, "indctrscore"));
                    // The bounds are inclusive. With min 0 and max 100, a score of 100 passes and
                    // 120 fails because compareTo(maxScore) > 0.
                    if (score != null && minScore != null && maxScore != null
                            && (score.compareTo(minScore) < 0 || score.compareTo(maxScore) > 0)) {
                        String tip = ResManager.loadKDString("“%1$s”须在%2$s到%3$s之间。", "IndicatorScoreValidator_1",
                                "opmc-epa-business");
                        importLog.writeRowLog(sheetName, next.getStartIndex(), next.getEndIndex(), index,
                                String.format(tip, getCaption(sheetName, "indctrscore"), minScore.toPlainString(),
                                        maxScore.toPlainString()));
                        canRemove.set(true);
                    }
                    BigDecimal lower = toNumber(ImportServiceHelper.getObjectValue(rowDataJson, "minevalscore"));
                    BigDecimal upper = toNumber(ImportServiceHelper.getObjectValue(rowDataJson, "maxevalscore"));
                    // Compared only when both limits are numbers. For example, lower 5 and upper 3
                    // fail, while equal limits pass.
                    if (lower != null && upper != null && lower.compareTo(upper) > 0) {
                        String tip = ResManager.loadKDString("“%1$s”不能大于“%2$s”。", "IndicatorScoreValidator_2",
                                "opmc-epa-business");
                        importLog.writeRowLog(sheetName, next.getStartIndex(), next.getEndIndex(), index,
                                String.format(tip, getCaption(sheetName, "minevalscore"),
                                        getCaption(sheetName, "maxevalscore")));
                        canRemove.set(true);
                    }
                }
            });
            // One bad row is enough to drop the whole bill.
            if (canRemove.get()) {
                iterator.remove();
            }
        }
    }

    /**
     * Shared by the number check and the comparisons, so one parse rule decides both.
     */
    private static BigDecimal toNumber(Object value) {
        if (value == null) {
            return null;
        }
        // A cell an earlier format step already turned into BigDecimal is used as it is.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            // Other values are parsed from their trimmed text: "1e2" gives 100, and an empty or
            // blank text throws and so counts as not a number.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Caption of the field's column in the sheet, or the field key when the sheet has no such
     * column.
     */
    private String getCaption(String sheetName, String field) {
        Map<String, String> cellIndex = importContext.getCellIndexOfEntities().get(sheetName);
        Map<String, String> cellName = importContext.getCellNameIndexOfEntities().get(sheetName);
        // The caption is found in two steps, field key to column key and then column key to header
        // text. A gap at either step falls back to the field key.
        String letter = cellIndex == null ? null : cellIndex.get(field);
        String caption = letter == null || cellName == null ? null : cellName.get(letter);
        return caption == null ? field : caption;
    }
}
