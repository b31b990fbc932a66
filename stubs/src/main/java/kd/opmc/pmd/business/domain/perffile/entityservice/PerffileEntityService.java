// Small working replacement of a sibling module.
package kd.opmc.pmd.business.domain.perffile.entityservice;

public class PerffileEntityService {
}
