// Small working replacement of a sibling module.
package kd.opmc.pbs.business.domain.indicatorlib.service;

public class IndicatorTypeDomainService {
}
