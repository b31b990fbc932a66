/*
 * Links each tab key of the process management page to a group id and to the form id shown in that
 * tab, with static lookups in both directions. Some tab keys appear on more than one constant,
 * such as joinedap and planpartap. The tab lookups scan values() in declaration order, so the
 * constant declared first wins for a shared tab key.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

import java.util.ArrayList;
import java.util.List;

public enum ProcessManageApEnum {
    JOINED("joinedap","-2","epa_actevalobjjoined"),
    HAVE_IN_HAND("inhandap","-2","epa_actevalobjinhand"),
    COMPLETED("completedap","-2","epa_actevalobjcompleted"),
    ADD_EXITEDAP("exitedap","-2","epa_actevalobjexited"),
    /**
     * ADD repeats JOINED's tab and form under group -6; tab lookups never reach it because JOINED
     * is declared first.
     */
    ADD("joinedap","-6","epa_actevalobjjoined"),
    ADD_PLAN_PART("planpartap","-6","epa_actevalobjnotjoins"),
    RECENT_INPUT("recentinputap","-6","pmd_recentinput"),
    RECENT_OUTPUT("recentoutputap","-6","pmd_recentoutput"),
    /**
     * ADD_PLAN_PART is declared earlier with the same tab and form, so getLabIdByTab("planpartap")
     * returns -6 instead of this constant's group.
     */
    PLAN_PART("planpartap","-3","epa_actevalobjnotjoins"),

    TO_BE_FORMULATED("tobeformulatedap","1","epa_tobetargetformulate"),
    TARGET_FORMULATING("formulatingap","1","epa_targetformulating"),
    TARGET_FORMULATED("formulatedap","1","epa_targetformulated"),

    TO_BE_EVALUATED("tobeevaluatedap","4","epa_tobeevaluated"),
    EVALUATING("evaluatingap","4","epa_evaluating"),
    EVALUATED("evaluatedap","4","epa_evaluated"),

    TO_BE_CONFIRMED("tobeconfirmedap","8","epa_tobeconfirmed"),
    CONFIRMING("confirmingap","8","epa_confirming"),
    CONFIRMED("confirmedap","8","epa_confirmed"),

    TO_BE_PERFORMSUM("toperformsum","5","epa_tobeperfsum"),
    PERFORMSUMED("performsumed","5","epa_perfsumed"),
    PERF_CALIBRATING("perfcalibrating","6","epa_perfcalibrating"),
    PERF_CALIBRATED("perfcalibrated","6","epa_perfcalibrated"),

    ASSESS_COMPLETED("assesscompletedap","-1","epa_actcompleted"),
    COOPERATOR("coorganizerap","-7","epa_cooporganizer")
    ;

    private final String tab;


    /**
     * Group key that several constants share; getTabsByLabId collects the tabs under one key.
     */
    private final String labId;


    private final String formId;

    ProcessManageApEnum(String tab, String labId, String formId) {
        this.tab = tab;
        this.labId = labId;
        this.formId = formId;
    }


    /**
     * Linear scan over the constants; a null or unknown tab returns null, because equals on a
     * stored tab never matches null.
     */
    public static String getFormIdByTab(String tab){
        for (ProcessManageApEnum apEnum : ProcessManageApEnum.values()) {
            if (apEnum.tab.equals(tab)) {
                return apEnum.formId;
            }
        }
        return null;
    }

    public static String getLabIdByTab(String tab){
        for (ProcessManageApEnum apEnum : ProcessManageApEnum.values()) {
            if (apEnum.tab.equals(tab)) {
                return apEnum.labId;
            }
        }
        return null;
    }

    /**
     * Gathers every matching tab in declaration order, so "1" gives tobeformulatedap,
     * formulatingap and formulatedap. An unknown group id gives an empty list rather than null.
     */
    public static List<String> getTabsByLabId(String labId){
        List<String> tabs= new ArrayList<>(10);
        for (ProcessManageApEnum apEnum : ProcessManageApEnum.values()) {
            if (apEnum.labId.equals(labId)) {
                tabs.add(apEnum.tab);
            }
        }
        return tabs;
    }

    /**
     * Unlike the other lookups, a null or unknown tab falls back to JOINED rather than returning
     * null.
     */
    public static ProcessManageApEnum getProcessManageApByTab(String tab){
        for (ProcessManageApEnum apEnum : ProcessManageApEnum.values()) {
            if (apEnum.tab.equals(tab)) {
                return apEnum;
            }
        }
        return JOINED;
    }


    public String getTab() {
        return tab;
    }

    public String getLabId() {
        return labId;
    }

    public String getFormId() {
        return formId;
    }
}
