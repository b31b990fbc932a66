/*
 * Type of an editability request for a task's evaluation records: the whole task, or only some of
 * its indicators (cross evaluation). The codes "whole" and "cross" are the ones the comment of
 * ActEvalObjDetailDomainService.updateGenIndRecordCanEditByTask names for the "type" entry.
 */
package kd.opmc.epa.common.enums.evaloverall;

public enum EvalTypeEnum {
    WHOLE("whole"),
    CROSS("cross"),
    ;

    private final String code;

    EvalTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
