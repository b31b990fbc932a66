// Small working replacement of a sibling module: the organisations the user holds permission for.
package kd.hr.hbp.common.model;

import java.util.List;

public class AuthorizedOrgResult {

    private final List<Long> hasPermOrgs;

    public AuthorizedOrgResult(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
