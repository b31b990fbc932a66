// Small working replacement of a sibling module.
package kd.opmc.pbs.business.domain.authorized;

public class AuthorizedDomainService {
}
