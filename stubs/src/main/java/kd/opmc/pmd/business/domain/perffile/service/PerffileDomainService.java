// Small working replacement of a sibling module.
package kd.opmc.pmd.business.domain.perffile.service;

public class PerffileDomainService {
}
