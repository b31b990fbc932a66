/*
 * Abbreviations of the scores and levels an evaluation object and its areas and indicators carry.
 * getCode gives the field number the abbreviation is stored under (and the value of the *source
 * fields that say which score a final score was taken from): the constant's name in lower case,
 * as the literal field lists of the code show ("soz, csoz", "iecs, ies, soi", "atcs", "leveloat",
 * "sont", "fsopsource" = "csop").
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum AssessScoreAbbrEnum {
    SOE("soe"),
    SON("son"),
    SONT("sont"),
    SOI("soi"),
    IECS("iecs"),
    IES("ies"),
    SOZ("soz"),
    CSOZ("csoz"),
    ATCS("atcs"),
    ATCL("atcl"),
    SOAT("soat"),
    LEVELOAT("leveloat"),
    SOAC("soac"),
    LOAC("loac"),
    SOP("sop"),
    LOP("lop"),
    CSOP("csop"),
    FSOP("fsop"),
    FLOP("flop"),
    CFSOP("cfsop"),
    CFLOP("cflop"),
    MCFSOAC("mcfsoac"),
    ;

    private final String code;

    AssessScoreAbbrEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
