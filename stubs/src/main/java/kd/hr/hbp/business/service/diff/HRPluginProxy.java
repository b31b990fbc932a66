// Small working replacement of a sibling module.
package kd.hr.hbp.business.service.diff;

public class HRPluginProxy {
}
