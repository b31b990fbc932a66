/*
 * Ids of the assessment nodes (pass nodes) of a performance workflow: the same ids are stored in
 * the workflow entry's node and passnode, in an evaluation object's assessnode and in the
 * business type of a reset or rollback.
 *
 * Values: 1, 4, 5 and 6 come from AssessActivityAggregationInterfaceService, which tests the
 * business type against 1L (indicator), 4L (evaluation), 5L (summary) and 6L (calibration) next to
 * these constants. 7 is the interview node: the interview flow reads its handler setting with node
 * "7" where the evaluation flow passes String.valueOf(EVALUATE_PERF), that is "4". 8 is the
 * result confirmation node: the process page groups its tabs under 8 and
 * isExistHaveInHandCompleteAssess takes the confirming statuses for node 8.
 */
package kd.opmc.epa.common.constants;

public interface PassNodeConstants {

    Long SET_INDICATOR = 1L;

    Long EVALUATE_PERF = 4L;

    Long SUMMARY_PERFORMANCE = 5L;

    Long CARLIBRATE_PERFORMANCE = 6L;

    Long INTERVIEW_PERFORMANCE = 7L;

    Long CONFIRM_PERFRESULT = 8L;
}
