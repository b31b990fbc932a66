/*
 * Checks how getSonPermMapByRunnode turns a node's permission rows into a map from field number to
 * visibility for one area configuration. Running node 300 gives node definition 400, and the
 * activity gives permission record 500. That record's rows for node 400 are matched to the area by
 * areapageInsId. A field listed in the matching row takes that row's fieldDisplay, and a field the
 * row does not list comes out as shown.
 */
package kd.opmc.epa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class EvalOverallPermUtilsTest {

    /**
     * Reads an area configuration from the seeded store by its id.
     */
    private static DynamicObject conf(long id) {
        return Store.get("epa_normalconf", id);
    }

    @Test
    void evalScoreIsShownOrHiddenByTheNodesPermission() {
        // node definition 400 hides field 700 in area 600, lists area 601 without it, and leaves
        // area 602 out
        String hidden = "{\\\"areapageInsId\\\":600,\\\"areaDisplay\\\":true,"
                + "\\\"fieldEntries\\\":[{\\\"areaFieldId\\\":700,\\\"fieldDisplay\\\":false}]}";
        // The escaped quotes survive the outer JSON, so each mainconfiguration is stored as a JSON
        // string that has to be parsed again.
        String listed = "{\\\"areapageInsId\\\":601,\\\"areaDisplay\\\":true,\\\"fieldEntries\\\":[]}";
        // Node 300 carries both the node definition and activity 1, which is what lets the
        // sub-flow call work without an evaluation object id.
        Store.seedJson("{\"pbs_flowrunode\":[{\"id\":300,\"flownodedef\":{\"id\":400},\"activity\":1}],"
                + "\"epa_activity\":[{\"id\":1,\"dynamicpermission\":{\"id\":500}}],"
                + "\"epa_actevalobj\":[{\"id\":10,\"activity\":{\"id\":1}}],"
                + "\"epa_dynamicpermission\":[{\"id\":500,\"perconfigentry\":["
                + "{\"id\":501,\"flowdefnodeid\":400,\"mainconfiguration\":\"" + hidden + "\"},"
                + "{\"id\":502,\"flowdefnodeid\":400,\"mainconfiguration\":\"" + listed + "\"}]}],"
                + "\"epa_normalconf\":["
                + "{\"id\":600,\"entryentity\":[{\"id\":1,\"areafield\":{\"id\":700,\"number\":\"evalscore\"}},"
                + "{\"id\":2,\"areafield\":{\"id\":701,\"number\":\"comment\"}}]},"
                + "{\"id\":601,\"entryentity\":[{\"id\":3,\"areafield\":{\"id\":700,\"number\":\"evalscore\"}}]},"
                + "{\"id\":602,\"entryentity\":[{\"id\":4,\"areafield\":{\"id\":700,\"number\":\"evalscore\"}}]}]}");

        // main flow: the activity comes from the evaluation object
        assertEquals(Collections.singletonMap("evalscore", false),
                EvalOverallPermUtils.getSonPermMapByRunnode(conf(600), 10L, 300L));
        // sub flow: the activity comes from the running node
        assertEquals(Collections.singletonMap("evalscore", true),
                EvalOverallPermUtils.getSonPermMapByRunnode(conf(601), null, 300L));
        // No row of node 400 names area 602, so the result is null rather than an empty map.
        assertNull(EvalOverallPermUtils.getSonPermMapByRunnode(conf(602), 10L, 300L));
    }
}
