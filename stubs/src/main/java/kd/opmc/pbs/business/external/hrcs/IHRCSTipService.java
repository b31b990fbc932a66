// Small working replacement of a sibling module.
package kd.opmc.pbs.business.external.hrcs;

public class IHRCSTipService {
}
