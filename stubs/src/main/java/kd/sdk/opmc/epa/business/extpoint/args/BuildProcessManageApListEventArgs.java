// Small working replacement of a sibling module.
package kd.sdk.opmc.epa.business.extpoint.args;

public class BuildProcessManageApListEventArgs {
}
