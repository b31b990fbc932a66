// Small working replacement of a sibling module: the stages at which coordination rule params
// (verification bills) are saved.
package kd.hr.hbp.business.coordination.model;

public enum VerifBillStageEnum {
    BEFORE_PARAM_SAVE
}
