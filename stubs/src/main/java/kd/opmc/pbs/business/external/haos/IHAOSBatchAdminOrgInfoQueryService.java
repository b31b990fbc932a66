// Small working replacement of a sibling module.
package kd.opmc.pbs.business.external.haos;

public class IHAOSBatchAdminOrgInfoQueryService {
}
