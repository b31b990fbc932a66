// Small working replacement of a sibling module.
package kd.opmc.pbs.business.domain.workflow.entityservice;

public class FlowRuTaskIndEntryService {
}
