// Small working replacement of a sibling module.
package kd.opmc.pbs.business.external.hrcs.impl;

public class HRCSTipServiceImpl {
}
