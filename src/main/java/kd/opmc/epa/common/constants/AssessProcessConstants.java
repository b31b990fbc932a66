/*
 * Marker interface of the assessment-process constants. The application services that implement
 * it (AssessRuleApplicationService, IndicatorGroupApplicationService) read none of its members,
 * so it declares none.
 */
package kd.opmc.epa.common.constants;

public interface AssessProcessConstants {
}
