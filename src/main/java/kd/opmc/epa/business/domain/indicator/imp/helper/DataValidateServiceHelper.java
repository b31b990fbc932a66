/*
 * Messages and permissions of the import's data validation. writeRowErrorLog turns an error code
 * and its arguments into the localized message of one cell and writes it as a row error, so it
 * lands in the error workbook next to that row. The other methods give the permission item an
 * import type needs, the data rule of a form for a permission item (and that rule as an
 * expression), and the fields whose values the current user may not set.
 */
package kd.opmc.epa.business.domain.indicator.imp.helper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;

public class DataValidateServiceHelper {

    /**
     * 新增权限项
     */
    private static final String PERM_ITEM_NEW = "47150e89000000ac";

    /**
     * 修改权限项
     */
    private static final String PERM_ITEM_MODIFY = "4715a0df000000ac";

    private DataValidateServiceHelper() {
    }

    /**
     * The message pattern of each code; {0} is the cell's column and {1}... are the arguments. An
     * unknown code writes the arguments as they are.
     */
    private static String getPattern(int code) {
        switch (code) {
            case 0:
                return ResManager.loadKDString("{0}列“{1}”为必填项，请填写。", "DataValidateServiceHelper_0", "opmc-epa-business");
            case 1:
                return ResManager.loadKDString("{0}列：{1}", "DataValidateServiceHelper_1", "opmc-epa-business");
            case 2:
                return ResManager.loadKDString("{0}列“{1}”的值“{2}”不是有效的邮箱地址。", "DataValidateServiceHelper_2", "opmc-epa-business");
            case 3:
                return ResManager.loadKDString("{0}列“{1}”的值“{2}”格式不正确。", "DataValidateServiceHelper_3", "opmc-epa-business");
            case 12:
                return ResManager.loadKDString("{0}列“{1}”未填写，开始日期和结束日期需同时填写。", "DataValidateServiceHelper_12", "opmc-epa-business");
            case 13:
                return ResManager.loadKDString("{0}列“{1}”未填写，开始日期和结束日期需同时填写。", "DataValidateServiceHelper_13", "opmc-epa-business");
            case 14:
                return ResManager.loadKDString("{0}列的开始日期不能晚于{1}列的结束日期。", "DataValidateServiceHelper_14", "opmc-epa-business");
            case 15:
                return ResManager.loadKDString("{0}列“{1}”未填写，开始时间和结束时间需同时填写。", "DataValidateServiceHelper_15", "opmc-epa-business");
            case 16:
                return ResManager.loadKDString("{0}列“{1}”未填写，开始时间和结束时间需同时填写。", "DataValidateServiceHelper_16", "opmc-epa-business");
            case 17:
                return ResManager.loadKDString("{0}列的开始时间不能晚于{1}列的结束时间。", "DataValidateServiceHelper_17", "opmc-epa-business");
            case 21:
                return ResManager.loadKDString("{0}列“{1}”的值“{2}”长度应在{3}之间。", "DataValidateServiceHelper_21", "opmc-epa-business");
            case 22:
                return ResManager.loadKDString("{0}列“{1}”的值“{2}”不在可选项中。", "DataValidateServiceHelper_22", "opmc-epa-business");
            case 25:
                return ResManager.loadKDString("{0}列“{1}”的值“{2}”超出取值范围{3}。", "DataValidateServiceHelper_25", "opmc-epa-business");
            case 28:
                return ResManager.loadKDString("{0}列“{1}”的值“{2}”整数部分最多{3}位，小数部分最多{4}位。", "DataValidateServiceHelper_28", "opmc-epa-business");
            case 36:
                return ResManager.loadKDString("{0}列“{1}”的日期“{2}”须早于3000-01-01。", "DataValidateServiceHelper_36", "opmc-epa-business");
            default:
                return null;
        }
    }

    /**
     * Writes the message of the code for the cell at cellIndex of Excel row rowIndex, as a row
     * error of the bill spanning startIndex to endIndex of the sheet.
     */
    public static void writeRowErrorLog(int code, ImportLog importLog, String sheetName, int startIndex, int endIndex,
            int rowIndex, String cellIndex, Object... args) {
        Object[] values = new Object[(args == null ? 0 : args.length) + 1];
        values[0] = String.valueOf(cellIndex);
        for (int i = 1; i < values.length; i++) {
            values[i] = String.valueOf(args[i - 1]);
        }
        String pattern = getPattern(code);
        String msg;
        if (pattern == null) {
            StringBuilder builder = new StringBuilder();
            for (Object value : values) {
                builder.append(value).append(' ');
            }
            msg = builder.toString().trim();
        } else {
            msg = MessageFormat.format(pattern.replace("'", "''"), values);
        }
        importLog.writeRowLog(sheetName, startIndex, endIndex, rowIndex, msg);
    }

    /**
     * The permission item an import type needs: adding for "new" and "updateandnew", modifying
     * for "update".
     */
    public static String getPermissionStatus(String importType) {
        if ("update".equalsIgnoreCase(importType)) {
            return PERM_ITEM_MODIFY;
        }
        return PERM_ITEM_NEW;
    }

    /**
     * The data rule of the form for the permission item, as an expression over its rows.
     */
    public static BOSExpression getDataRuleScript(String permItem, String formId, String appId) {
        return new BOSExpression(getDataRule(formId, permItem, new HashMap<>()).toString());
    }

    /**
     * Rows of the form the current user may handle under the permission item. This module keeps
     * no data rules of its own, so the rule lets every stored row of the form pass; callers that
     * ask the HR data-permission service first use its rule when it has one.
     */
    public static QFilter getDataRule(String formId, String permItem, Map<String, Object> params) {
        return new QFilter("id", QCP.is_notnull, null);
    }

    /**
     * Fields of the form the current user may not set. This module withholds none.
     */
    public static Set<String> getFieldControlRules(String appId, String formId) {
        return new HashSet<>();
    }
}
