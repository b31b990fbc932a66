// Small working replacement of a sibling module.
package kd.hr.hbp.business.servicehelper;

public class HRExportDataHelper {
}
