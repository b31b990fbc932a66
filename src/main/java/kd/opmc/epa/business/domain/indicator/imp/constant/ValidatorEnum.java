/*
 * The data validators IndDataValidateManager creates by reflection for every validated batch, in
 * ascending order: first the must-fill check, then the format check. A blank class name would
 * make the manager skip the entry.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

public enum ValidatorEnum {

    /**
     * 必填校验
     */
    MUST_FILL_IN(10, "kd.opmc.epa.business.domain.indicator.imp.validators.MustFillInValidator"),

    /**
     * 数据格式校验
     */
    FORMAT(20, "kd.opmc.epa.business.domain.indicator.imp.validators.FormatValidator");

    private final Integer order;

    private final String className;

    ValidatorEnum(Integer order, String className) {
        this.order = order;
        this.className = className;
    }

    public Integer getOrder() {
        return order;
    }

    public String getClassName() {
        return className;
    }
}
