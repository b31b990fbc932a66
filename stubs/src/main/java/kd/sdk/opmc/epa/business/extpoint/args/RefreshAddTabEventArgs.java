// Small working replacement of a sibling module: the event of a tab refresh of the activity page (no data is read from it).
package kd.sdk.opmc.epa.business.extpoint.args;

public class RefreshAddTabEventArgs {
}
