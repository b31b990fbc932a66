/*
 * Show area of a score content in the process permission setting, by number
 * (epa_scoreshowarea.number): only the own result, the own node, the own and the earlier nodes, or
 * the earlier nodes. get looks a show area up by its number and gives null for any other number.
 *
 * Values: the code leaves the numbers open; the constant names in lower case are chosen.
 */
package kd.opmc.epa.common.enums.evaloverall;

public enum ProcPermScopeEnum {
    SHOW_SELF("show_self"),
    SHOW_SELFNODE("show_selfnode"),
    SHOW_SELFANDPRE("show_selfandpre"),
    SHOW_PRE("show_pre"),
    ;

    private final String number;

    ProcPermScopeEnum(String number) {
        this.number = number;
    }

    /**
     * Show area of the given number, or null when the number is none of the four.
     */
    public static ProcPermScopeEnum get(String number) {
        for (ProcPermScopeEnum procPermScope : values()) {
            if (procPermScope.number.equals(number)) {
                return procPermScope;
            }
        }
        return null;
    }
}
