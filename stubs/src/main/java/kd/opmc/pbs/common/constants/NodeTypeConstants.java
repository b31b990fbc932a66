// Small working replacement of a sibling module: the ids of workflow node types. The values are
// this stand-in's own: the project's code leaves them open.
package kd.opmc.pbs.common.constants;

public final class NodeTypeConstants {

    public static final Long INDICATOR_FORMULATE = 1010L;
    public static final Long INDICATOR_AUDIT = 1020L;
    public static final Long INDICATOR_CONFIRM = 1030L;
    public static final Long EVALUATE_SCORE = 1040L;
    public static final Long BATCH_EVALUSUMSCORE = 1050L;
    public static final Long BATCH_ADJUSTSUMSCORE = 1060L;
    public static final Long CALIBRATION_CALIBRATE = 1070L;
}
