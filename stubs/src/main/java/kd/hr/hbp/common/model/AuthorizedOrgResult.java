// Small working replacement of a sibling module.
package kd.hr.hbp.common.model;

public class AuthorizedOrgResult {
}
