// Small working replacement of a sibling module.
package kd.opmc.pbs.business.domain.common.service;

public class CustomTerminologyDomainService {
}
