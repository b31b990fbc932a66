/*
 * Drops imported indicator bills whose rows give an indicator-category number that matches no
 * category with enable "1". validate walks each bill's data map and turns each value, whether a
 * JSON array of rows or one row object, into a list. For each row it queries the category by its
 * "indctrtype.number" value through IndicatorTypeDomainService and logs a row error for each miss.
 * Once any row of a bill fails, it removes the whole bill from the caller's list. The private
 * helpers build organization filters that match an exact organization or a listed ancestor marked
 * to contain lower levels.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.pbs.business.domain.indicatorlib.service.IndicatorTypeDomainService;

/**
 * @ClassName IndicatorTypeValidator
 * @Description 指标分类校验
 */

public class IndicatorTypeValidator extends InnerValidateHandler {

    /**
     * Captured once from the import start; its area config map must hold an entry for every sheet
     * name that reaches validate.
     */
    private ImportContext importContext;

    public IndicatorTypeValidator(IndImportStart importStart) {
        this.importContext = importStart.getImportContext();
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // One domain service serves every lookup in the pass, and each row that carries a category
        // number costs one query.
        IndicatorTypeDomainService indicatorTypeDomainService = new IndicatorTypeDomainService();
        // A ListIterator lets a failing bill be removed from the caller's list during the walk
        // without a concurrent modification error.
        ListIterator<ImportBillData> iterator = billDataList.listIterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            String sheetName = next.getSheetName();
            Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
            Map<String, Object> areaMap = areaConfigMap.get(sheetName);
            String entityName = (String)areaMap.get("entityName");
            // Set from inside the lambda, which cannot assign a plain local; once true it stays
            // true for the rest of the bill.
            AtomicBoolean canRemove = new AtomicBoolean(false);
            next.getData().forEach((key, val) -> {
                // A single row object is wrapped into this one-slot array so both shapes share the
                // loop below; a value of any other type leaves it empty and is skipped.
                JSONArray array = new JSONArray(1);
                if(val instanceof JSONArray){
                    array = (JSONArray)val;
                }else if(val instanceof  JSONObject){
                    array.add(val);
                }
                for(Object item:array) {
                    JSONObject rowDataJson = (JSONObject)item;
                    Integer index = rowDataJson.getInteger("$excelIndex");
                    Object objectValue = ImportServiceHelper.getObjectValue(rowDataJson, "indctrtype.number");
                    //未导入指标分类编码不校验
                    if (objectValue != null && !HRStringUtils.isEmpty(String.valueOf(objectValue))) {
                        //校验指标分类编码是否存在指标分类中
                        QFilter numberQFilter = new QFilter("number", "=", objectValue);
                        // Both filters must hold, so a category whose enable field is not "1"
                        // counts as missing even when its number exists.
                        QFilter enableQFilter = new QFilter("enable", "=", "1");
                        DynamicObject[] isExistDynamicObjects = indicatorTypeDomainService.queryOneByFilters("number,name,enable", new QFilter[]{numberQFilter, enableQFilter});
                        if (HRArrayUtils.isEmpty(isExistDynamicObjects)) {
                            String tip = ResManager.loadKDString("指标分类编码：{0}，系统中无该“指标类型编码”数据。",
                                    "IndicatorTypeValidator_0", "opmc-epa-business", objectValue);
                            importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                            // Later rows are still checked so the user sees every bad number, but
                            // the bill as a whole will be dropped.
                            canRemove.set(true);
                        }
                    }
                }
            });
            if (canRemove.get()) {
                // Removal waits until every entry of the bill has been checked, so all of its row
                // errors are logged first.
                iterator.remove();
            }
        }
    }

    /**
     * 获取指标集查询
     * @param indicatorGroupId
     * @return
     */
    private DynamicObject getIndicatorGroupDetails(Long indicatorGroupId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("epa_indicatorgroup");
        // 根据指标集ID 查询具体数据
        return hrBaseServiceHelper.queryOne(indicatorGroupId);
    }

    /**
     * 获取指标归属组织过滤条件
     * @param indicatorGroup
     * @return
     */
    private QFilter getGroupIndicatorFilter(Long indicatorGroup){
        QFilter qFilter = null;
        // A missing group yields null, meaning no organization restriction.
        DynamicObject indicatorGroupDyn = getIndicatorGroupDetails(indicatorGroup);
        if(indicatorGroupDyn != null){
            //具体执行主体的承担组织
            Long activityId = indicatorGroupDyn.getLong("activity_id");
            String[] activityDetails = getObjectDetails(activityId,"epa_activity","adminorg.structlongnumber","adminorg.structnumber");
            // The long number is split on "!" into its segments, and element 1 serves as the exact
            // organization number.
            return getOrgFilter(activityDetails[1], Arrays.asList(activityDetails[0].split("!")));
        }
        return qFilter;
    }

    private String[] getObjectDetails(Long id, String entityType, String longNumberField, String numberField){
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityType);
        // 根据ID 查询具体数据
        DynamicObject dyn = hrBaseServiceHelper.queryOne(id);
        // Callers split element 0 and use element 1 as the exact number, so this order must stay.
        return new String[]{dyn.getString(longNumberField),dyn.getString(numberField)};
    }

    private QFilter getIndicatorFilter(Long objId){
        QFilter qFilter = null;
        String[] orgDetails = getObjectDetails(objId,"epa_actevalobj","affiliateadminorg.structlongnumber","affiliateadminorg.structnumber");
        if(HRArrayUtils.isNotEmpty(orgDetails)){
            return getOrgFilter(orgDetails[1], Arrays.asList(orgDetails[0].split("!")));
        }
        return qFilter;
    }

    /**
     * Example: number "C" with long-number segments A, B, C gives structnumber = C, or
     * structnumber = A with iscontainlower = 1, or structnumber = B with iscontainlower = 1.
     */
    private QFilter getOrgFilter(String number, List<String> longNumbers){
        // 本组织，或包含下级的上级组织
        QFilter qFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", number);
        longNumbers.forEach(data -> {
            // The organization's own segment is skipped, being already matched by the exact clause
            // above.
            if(!HRStringUtils.equalsIgnoreCase(data,number)){
                QFilter containLowerFilter = new QFilter("orgentryentity.orgbasedata.structnumber","=",data);
                containLowerFilter.and(new QFilter("orgentryentity.iscontainlower","=","1"));
                qFilter.or(containLowerFilter);
            }
        });
        return qFilter;
    }
}
