// Small working replacement of a sibling module.
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

public class PerfLevelEntityService {
}
