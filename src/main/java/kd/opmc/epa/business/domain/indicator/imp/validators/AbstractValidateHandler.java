/*
 * Base for import validators: a subclass checks a batch of bill data and writes to an import log,
 * and declares its ordering role.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import java.util.List;

import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(
        scriptName = "校验器工具类"
)
public abstract class AbstractValidateHandler {

    public abstract void validate(List<ImportBillData> importBillDataList, ImportLog importLog);

    /**
     * 设置校验器职责
     */
    public abstract ValidatorOrderEnum setValidatorRole();

    /**
     * Calls setValidatorRole again each time, so the result always reflects the subclass
     * implementation.
     */
    public ValidatorOrderEnum getValidatorOrderEnum() {
        return setValidatorRole();
    }

}
