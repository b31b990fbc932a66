/*
 * Indicator weight control of an assessment form and its normal area configuration
 * (indweightctrl): the indicator weights of an area add up to 100%, or they are spread evenly.
 * getEnum looks a control up by its code and gives null for any other code.
 *
 * Values: "20" for the 100% control is fixed by the code, which applies the area weight when
 * indweightctrl is "20" where the same step elsewhere tests AREA_IND_WEIGHT_EQ_100PER. The code
 * leaves the average control open; "30" is chosen.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum IndWeightCtrlEnum {
    AREA_IND_WEIGHT_EQ_100PER("20"),
    AREA_IND_WEIGHT_AVERAGE("30"),
    ;

    private final String value;

    IndWeightCtrlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Control of the given code, or null when the code is neither of the two.
     */
    public static IndWeightCtrlEnum getEnum(String value) {
        for (IndWeightCtrlEnum indWeightCtrl : values()) {
            if (indWeightCtrl.value.equals(value)) {
                return indWeightCtrl;
            }
        }
        return null;
    }
}
