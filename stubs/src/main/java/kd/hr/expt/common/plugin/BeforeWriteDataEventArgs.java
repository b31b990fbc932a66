// Small working replacement of a sibling module.
package kd.hr.expt.common.plugin;

public class BeforeWriteDataEventArgs {
}
