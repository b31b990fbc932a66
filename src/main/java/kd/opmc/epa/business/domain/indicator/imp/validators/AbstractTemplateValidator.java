/*
 * Shared helpers for import-template validators. addErrMsg turns a numeric type code and a batch
 * of collected error items into one localized message appended to a shared StringBuilder, then
 * empties the batch so the caller can refill it for the next row. hasMustFillFieldContains reports
 * whether a required field is absent from a set of field names. Subclasses call both while
 * scanning sheets row by row.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.opmc.epa.business.domain.indicator.imp.constant.IndConstant;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractTemplateValidator {

    private final List<EnabledLang> enabledLang = new InteServiceImpl().getMultiLangEnabledLang();

    /**
     * Does nothing when errInfoList is empty: nothing is appended and the list is not cleared.
     * Otherwise the items are joined with commas, so ["a","b"] becomes "a,b", and that string
     * fills the third placeholder. Messages come from ResManager.loadKDString with a resource key
     * and the Chinese text as fallback, and each one ends with IndConstant.LINE_SEPARATOR. Some
     * codes share a resource key: "2" and "7" use _8, "3" and "8" use _9, "5" and "10" use _11.
     * Within those pairs the only difference is whether Locale.ROOT is passed to String.format.
     */
    protected void addErrMsg(String type, StringBuilder errMsg, String sheetName, int line, Collection<String> errInfoList) {
        if (errInfoList.size() == 0) {
            return;
        }
        String err = String.join(",", errInfoList);
        switch (type) {
            case "-6":
                errMsg.append(String.format(ResManager.loadKDString("系统检测到“%1$s”工作表第%2$s行单据体编码“%3$s”有误，请检查上传文件。", "AbstractTemplateValidator_0", "opmc-epa-business", new Object[0]), sheetName, line, err)).append(IndConstant.LINE_SEPARATOR);
                break;
            case "-5":
                errMsg.append(ResManager.loadKDString("系统检测到上传文件不属于当前页面，请使用正确的引入模板。", "AbstractTemplateValidator_1", "opmc-epa-business", new Object[0])).append(IndConstant.LINE_SEPARATOR);
                break;
            case "-4":
                errMsg.append(ResManager.loadKDString("系统检测到您没有该引入模板的使用权限，如需继续引入，请联系系统管理员。", "AbstractTemplateValidator_2", "opmc-epa-business", new Object[0])).append(IndConstant.LINE_SEPARATOR);
                break;
            case "-3":
                errMsg.append(ResManager.loadKDString("系统检测到上传文件的引入模板不属于当前页面对应的引入模板，请检查。", "AbstractTemplateValidator_3", "opmc-epa-business", new Object[0])).append(IndConstant.LINE_SEPARATOR);
                break;
            case "-2":
                errMsg.append(String.format(ResManager.loadKDString("系统检测到“%1$s”工作表前%2$s行固定行有缺失，请检查上传文件。", "AbstractTemplateValidator_4", "opmc-epa-business", new Object[0]), sheetName, line)).append(IndConstant.LINE_SEPARATOR);
                break;
            case "-1":
                errMsg.append(String.format(ResManager.loadKDString("系统检测到“%1$s”工作表前10行无数据，视为该模板为空模板，请检查数据重新上传文件。", "AbstractTemplateValidator_5", "opmc-epa-business", new Object[0]), sheetName)).append(IndConstant.LINE_SEPARATOR);
                break;
            case "0":
                errMsg.append(String.format(ResManager.loadKDString("系统中未匹配到“%1$s”工作表第%2$s行的模板编码“%3$s”，请检查上传文件。", "AbstractTemplateValidator_6", "opmc-epa-business", new Object[0]), sheetName, line, err))
                        .append(IndConstant.LINE_SEPARATOR);
                break;
            case "1":
                // Only the first element is reported here, not the joined list. get() always has a
                // value because empty lists already returned above. If the collection is a
                // hash-based set, which element counts as first depends on its iteration order.
                err = errInfoList.stream().findFirst().get();
                errMsg.append(String.format(ResManager.loadKDString("系统中未匹配到“%1$s”工作表第%2$s行实体或单据体编码“%3$s”，请检查上传文件。", "AbstractTemplateValidator_7", "opmc-epa-business", new Object[0]), sheetName, line, err))
                        .append(IndConstant.LINE_SEPARATOR);
                break;
            case "2":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统中未检测到“%1$s”工作表第%2$s行的必填字段“%3$s”，请检查上传文件。", "AbstractTemplateValidator_8", "opmc-epa-business", new Object[0]), sheetName, line, err))
                        .append(IndConstant.LINE_SEPARATOR);
                break;
            case "3":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统检测到上传文件“%1$s”工作表第%2$s行中的字段编码为“%3$s”，与引入模板不匹配，请检查上传文件。", "AbstractTemplateValidator_9", "opmc-epa-business", new Object[0]), sheetName, line, err))
                        .append(IndConstant.LINE_SEPARATOR);
                break;
            case "4":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统在上传文件的“%1$s”工作表第%2$s行未检测到实体关联字段“%3$s”，请检查上传文件。", "AbstractTemplateValidator_10", "opmc-epa-business", new Object[0]), sheetName, line, err))
                        .append(IndConstant.LINE_SEPARATOR);
                break;
            case "5":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统中未匹配到“%1$s”工作表第%2$s行实体编码“%3$s”，请检查上传文件。", "AbstractTemplateValidator_11", "opmc-epa-business", new Object[0]), sheetName, line, err))
                        .append(IndConstant.LINE_SEPARATOR);
                break;
            case "6":
                errMsg.append(String.format(ResManager.loadKDString("系统中未匹配到“%1$s”工作表第%2$s行单据体编码“%3$s”，请检查上传文件。", "AbstractTemplateValidator_12", "opmc-epa-business", new Object[0]), sheetName, line, err))
                        .append(IndConstant.LINE_SEPARATOR);
                break;
            case "7":
                errMsg.append(String.format(ResManager.loadKDString("系统中未检测到“%1$s”工作表第%2$s行的必填字段“%3$s”，请检查上传文件。", "AbstractTemplateValidator_8", "opmc-epa-business", new Object[0]), sheetName, line, err))
                        .append(IndConstant.LINE_SEPARATOR);
                break;
            case "8":
                errMsg.append(String.format(ResManager.loadKDString("系统检测到上传文件“%1$s”工作表第%2$s行中的字段编码为“%3$s”，与引入模板不匹配，请检查上传文件。", "AbstractTemplateValidator_9", "opmc-epa-business", new Object[0]), sheetName, line, err))
                        .append(IndConstant.LINE_SEPARATOR);
                break;
            case "9":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统检测到上传文件“%1$s”工作表第%2$s行中的字段编码为“%3$s”，与系统不匹配，请检查上传文件。", "AbstractTemplateValidator_13", "opmc-epa-business", new Object[0]), sheetName, line, err))
                        .append(IndConstant.LINE_SEPARATOR);
                break;
            case "10":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统中未匹配到“%1$s”工作表第%2$s行实体编码“%3$s”，请检查上传文件。", "AbstractTemplateValidator_11", "opmc-epa-business", new Object[0]), sheetName, line, err))
                        .append(IndConstant.LINE_SEPARATOR);
                break;
            case "11":
                errMsg.append(String.format(ResManager.loadKDString("系统检查到“%1$s”工作表第%2$s行缺少实体或单据体编码“%3$s”，请检查上传文件。", "AbstractTemplateValidator_14", "opmc-epa-business", new Object[0]), sheetName, line, err))
                        .append(IndConstant.LINE_SEPARATOR);
                break;
            // An unknown type appends nothing, but the list is still cleared below, so those items
            // are dropped.
            default:
                break;
        }
        // Clearing lets one collection be reused across rows without repeating old items. The
        // caller must pass a mutable collection, because clear() on an unmodifiable one throws
        // UnsupportedOperationException.
        errInfoList.clear();
    }

    /**
     * Returns true when the field is missing, and false when it is present or when there is
     * nothing to check (a null collection).
     */
    protected boolean hasMustFillFieldContains(String fieldSuffix, Collection<String> fieldCollection, String field) {
        if (fieldCollection == null) {
            return false;
        }
        // With no suffix, any one of the bare name, name + "_id" or name + "_tag" counts as
        // present. For field "org", the set {"org_id"} gives false.
        if (StringUtils.isBlank(fieldSuffix)) {
            if (fieldCollection.contains(field)) {
                return false;
            }
            if (fieldCollection.contains(field + "_id")) {
                return false;
            }
            if (fieldCollection.contains(field + "_tag")) {
                return false;
            }
            return true;
        }
        // With a suffix, only that exact combination is checked. For field "org" with suffix
        // "_name", the set {"org_id"} gives true.
        return !fieldCollection.contains(field + fieldSuffix);
    }
}
