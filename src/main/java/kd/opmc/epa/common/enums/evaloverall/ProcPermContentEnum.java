/*
 * Score contents of the process permission setting that the overall evaluation reads by number
 * (epa_scorecontent.number): the summary score, whose show area decides which earlier nodes are
 * shown, and anonymity.
 *
 * Values: "anonymous" is the key the permission scope map is read with
 * (ActEvalObjDetailDomainService.queryAnonymous); the code leaves the summary number open and
 * "sum" is chosen.
 */
package kd.opmc.epa.common.enums.evaloverall;

public enum ProcPermContentEnum {
    SUM("sum"),
    ANONYMOUS("anonymous"),
    ;

    private final String code;

    ProcPermContentEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
