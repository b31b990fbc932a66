// Small working replacement of a sibling module.
package kd.opmc.pbs.business.domain.indicatorlib.entityservice;

public class IndicatorEntityService {
}
