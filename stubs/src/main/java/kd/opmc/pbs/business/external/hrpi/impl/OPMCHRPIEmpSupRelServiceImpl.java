// Small working replacement of a sibling module.
package kd.opmc.pbs.business.external.hrpi.impl;

public class OPMCHRPIEmpSupRelServiceImpl {
}
