/*
 * Checks that text fields hold plain decimal numbers when the evaluation type evaltype is "20".
 * The check runs as a value changes on a form, before an operation on a form or data entity, or in
 * the qualityres column of entry rows. Every path treats an empty value as valid and uses the
 * single pattern in validateNumber. Form paths report through notifications and reset the field,
 * while the data-entity path returns display names for the caller to report.
 */
package kd.opmc.epa.business.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

public class NumberValidateUtils {
    private static final Log LOGGER = LogFactory.getLog(NumberValidateUtils.class);

    /**
     * Runs per changed field. Nothing happens unless evaltype is "20" and the field is in the
     * given set; a non-numeric value is cleared and an error is shown. If clearing the value fires
     * another change, the null value passes the empty check.
     */
    public static void validate(String name, IFormView view, Set<String> validateNumberFiled) {
        String evalType = (String) view.getModel().getValue("evaltype");
        // 评价方式为20时校验
        if (HRStringUtils.equals(evalType, "20") && validateNumberFiled.contains(name)) {

            String value = (String) view.getModel().getValue(name);
            if (ObjectUtils.isEmpty(value)) {
                // 通过
                return;
            }
            // 校验不通过
            if (!validateNumber(value)) {
                view.getModel().setValue(name, null);
                view.showErrorNotification(ResManager.loadKDString("只允许输入数字", "NumberValidateUtils_0", "opmc-epa-business"));
            }
        }

    }

    public static boolean opValidate(IFormView view, Set<String> validateNumberFiled) {
        String evalType = (String) view.getModel().getValue("evaltype");
        // 评价方式为20时校验
        if (HRStringUtils.equals(evalType, "20")) {

            // Starts from a copy of all fields and removes each empty or numeric one, so whatever
            // remains has failed.
            Set<String> filedSet = new HashSet<>(validateNumberFiled);
            for (String filed : validateNumberFiled) {
                String value = (String) view.getModel().getValue(filed);
                if (ObjectUtils.isEmpty(value)) {
                    // 通过
                    filedSet.remove(filed);
                    continue;
                }
                // 校验通过
                if (validateNumber(value)) {
                    filedSet.remove(filed);
                }

            }

            if (!ObjectUtils.isEmpty(filedSet)) {
                // Arrays.toString joins the failing display names as "[A, B]"; their order follows
                // HashSet iteration and is not fixed.
                String filedStr = Arrays.toString(
                        filedSet.stream().map(filed -> view.getModel().getProperty(filed).getDisplayName().getLocaleValue())
                                .toArray());

                String validateMsg =
                        ResManager.loadKDString("{0}只能输入数字", "NumberValidateUtils_1", "opmc-epa-business", filedStr);

                view.showErrorNotification(validateMsg);
                return false;
            }

        }
        return true;

    }

    public static Set<String> opValidate(DynamicObject dataEntity, Set<String> validateNumberFiled) {
        // A null entity, a null or empty field set, or an evaltype other than "20" gives an empty
        // set, which means the check passed.
        if (dataEntity == null || validateNumberFiled == null || validateNumberFiled.isEmpty()) {
            return Collections.emptySet();
        }
        String evalType = dataEntity.getString("evaltype");
        // 评价方式不为20时通过校验
        if (!HRStringUtils.equals(evalType, "20")) {
            return Collections.emptySet();
        }

        // 显示名称保持插入顺序，使用LinkedHashSet
        Set<String> invalidDisplayNames = new LinkedHashSet<>();
        for (String field : validateNumberFiled) {
            String value = dataEntity.getString(field);
            // 字段为空跳过（通过）
            if (ObjectUtils.isEmpty(value)) {
                continue;
            }
            // 校验
            if (!validateNumber(value)) {
                // 获取字段名对应的属性
                DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
                // The display name is found by matching the property name. A failing field that
                // has no such property is not reported, so it cannot make the result non-empty.
                IDataEntityProperty iDataEntityProperty = properties.stream()
                        // 匹配具有相同名字的字段
                        .filter(prop -> field.equals(prop.getName())).findFirst().orElse(null);
                if (iDataEntityProperty != null) {
                    invalidDisplayNames.add(iDataEntityProperty.getDisplayName().getLocaleValue());
                }
            }
        }

        return invalidDisplayNames;

    }

    private static boolean validateNumber(String value) {
        // Accepts an optional minus sign and then 0, a nonzero integer without leading zeros, or
        // either of these with a fractional part: "12.50", "-3", "0.0" and "-0" match, while
        // "007", "+5", "1.", ".5" and "1e3" do not.
        return value.matches("^-?([1-9]\\d*\\.\\d+|0\\.\\d*[1-9]\\d*|0\\.0+|[1-9]\\d*|0)$");
    }

    public static boolean opValidateEntryQualityRes(IFormView view, ChangeData changeData) {
        // Clearing the cell always passes.
        if (HRStringUtils.isEmpty((String) changeData.getNewValue())) {
            return true;
        }
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        DynamicObject indRecordDy = entryEntity.get(changeData.getRowIndex());
        // 评价方式
        String evalType = indRecordDy.getString("indicator.evaltype");
        // 评价方式为20时校验数字
        if (HRStringUtils.equals(evalType, "20")) {
            if (!validateNumber((String) changeData.getNewValue())) {
                // The cache key joins the row index and the new value: row 2 with "abc" gives
                // "qualityres2abc".
                String showTipsTag = "qualityres" + changeData.getRowIndex() + changeData.getNewValue();
                // 判断是第二次触发，则提示，不再进入二次修改流程
                String isShowTips = view.getPageCache().get(showTipsTag);
                // When the cache holds "true" under that key, the entry is removed and the old
                // value restored without showing a tip.
                if (HRStringUtils.equals(isShowTips, "true")) {
                    // 设置不提示了
                    view.getPageCache().remove(showTipsTag);
                    view.getModel()
                            .setValue("qualityres", changeData.getOldValue(), changeData.getRowIndex());
                    return false;
                }

                String validateMsg = ResManager.loadKDString("指标“{0}”的“实际完成值”：须输入数字。",
                        "NumberValidateUtils_2", "opmc-epa-business", indRecordDy.getString("indicator.indctrname"));
                view.showTipNotification(validateMsg);
                // 第一次进入提示，执行二次修改流程
                LOGGER.info("after show tips oldValue:{}, newValue", changeData.getOldValue());
                // On the first pass a tip is shown, the cell is reset to its old value, and false
                // is returned so the caller can stop its own handling.
                view.getModel().setValue("qualityres", changeData.getOldValue(), changeData.getRowIndex());
                return false;
            }
        }
        return true;
    }
}
