// Small working replacement of a sibling module.
package kd.opmc.pbs.business.external.haos.impl;

public class HAOSBatchAdminOrgInfoQueryServiceImpl {
}
