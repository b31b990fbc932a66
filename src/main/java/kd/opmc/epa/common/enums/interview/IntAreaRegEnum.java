/*
 * Areas of an interview form with their area registration ids: the activity confirmation, the
 * interview confirmation and the signature confirmation. The ids 12, 13 and 14 are the ones
 * task/AddInterObjTask writes for the epa_actins, epa_interins and epa_signatureins areas.
 */
package kd.opmc.epa.common.enums.interview;

public enum IntAreaRegEnum {
    ACTCONF(12L),
    INTERCONF(13L),
    SIGCONF(14L),
    ;

    private final Long areaPkId;

    IntAreaRegEnum(Long areaPkId) {
        this.areaPkId = areaPkId;
    }

    public Long getAreaPkId() {
        return areaPkId;
    }
}
