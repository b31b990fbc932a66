/*
 * Seeds an evaluation object whose performance file has affiliate org 300, plus three indicators
 * created in orgs 300 to 302. It then checks which indicator ids getAccessibleIds lets through for
 * views opened from different places.
 */
package kd.opmc.epa.business.domain.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import host.Store;
import host.View;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.opmc.epa.business.domain.permission.service.PermissionDomainService;

class PermissionDomainServiceTest {

    /**
     * Builds a view whose show parameter carries the from and obj_id custom params and whose
     * parent view shows the given form id.
     */
    private static View view(String from, String parentEntity, Long objId) {
        View view = new View(null);
        view.showParameter.setCustomParam("from", from);
        view.showParameter.setCustomParam("obj_id", objId);
        view.parent = new View(null);
        view.parent.getFormShowParameter().setFormId(parentEntity);
        return view;
    }

    @Test
    void indicatorsArePermittedByTheUsersOrgsOrByTheObjectsAffiliateOrg() {
        Store.seedJson("{\"epa_actevalobj\":[{\"id\":51,\"perffile\":{\"id\":61,\"affiliateadminorg\":{\"id\":300}}}],"
                + "\"epa_indicator\":[{\"id\":1,\"createorg\":300},{\"id\":2,\"createorg\":301},{\"id\":3,\"createorg\":302}]}");
        PermissionDomainService service = new PermissionDomainService();
        // The user's orgs; indicator 3, created in 302, is outside both.
        AuthorizedOrgResult orgs = new AuthorizedOrgResult(Arrays.asList(300L, 301L));

        // Opened from epa_tobetargetformulate, or below a parent showing epa_indicatorgroup, the
        // user's orgs decide.
        assertEquals("[1, 2]", service.getAccessibleIds(view("epa_tobetargetformulate", "epa_x", 51L), orgs, "epa_indicator").toString());
        assertEquals("[1, 2]", service.getAccessibleIds(view(null, "epa_indicatorgroup", null), orgs, "epa_indicator").toString());
        // Opened from epa_evaluate, the object's affiliate org 300 decides, leaving only indicator
        // 1.
        assertEquals("[1]", service.getAccessibleIds(view("epa_evaluate", "epa_x", 51L), orgs, "epa_indicator").toString());
        // an object that is not there gives no organisation and so no indicator
        assertEquals("[]", service.getAccessibleIds(view("epa_evaluate", "epa_x", 59L), orgs, "epa_indicator").toString());
    }
}
