// Small working replacement of a sibling module.
package kd.opmc.pbs.business.domain.nordisrule.entityservice;

public class NordisRuleEntityService {
}
