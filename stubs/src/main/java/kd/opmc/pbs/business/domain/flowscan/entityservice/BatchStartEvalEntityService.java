// Small working replacement of a sibling module.
package kd.opmc.pbs.business.domain.flowscan.entityservice;

public class BatchStartEvalEntityService {
}
