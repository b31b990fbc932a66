/*
 * How the performance summary of an evaluation object was ended (its mpsopendway field). Only
 * ending through the summary is used. The code fixes no value; "1" is chosen, in the one-digit
 * style of the other summary codes (mplevelset, mprsource).
 */
package kd.opmc.epa.business.domain.mp.enums;

public enum MpSopEndWayEnum {

    /**
     * 结束汇总
     */
    END_SUMMARY("1");

    private final String code;

    MpSopEndWayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
