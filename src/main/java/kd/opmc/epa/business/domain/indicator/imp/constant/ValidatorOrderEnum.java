/*
 * Role a data validator declares for itself through setValidatorRole. IndDataValidateManager runs
 * outer validators unless they declare IGNORE; the inner validators of the import all declare
 * DEFAULT.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

public enum ValidatorOrderEnum {

    /**
     * 默认：参与校验
     */
    DEFAULT,

    /**
     * 忽略：不参与校验
     */
    IGNORE
}
