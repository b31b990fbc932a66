/*
 * Seeds performance settings rows, rebuilds the three static permission caches from them and
 * checks the values each cache answers. Area and field keys are activity, node type, node
 * parameter and page or field id joined by dashes, while show-area keys end in the score content
 * id. The boolean getters turn the stored codes into display, update and required flags.
 */
package kd.opmc.epa.business.domain.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.business.domain.permission.utils.PermissionFieldMap;
import kd.opmc.epa.business.domain.permission.utils.PermissionShowAreaMap;

class PermissionAreaMapTest {

    @Test
    void presetSettingsAreCachedPerActivityNodeAndAreaOrField() {
        // The caches load once per JVM: the first two rows are the presets other tests read too.
        // Activity 31 has two rows for node type 1040 and the sum area page: the first one counts.
        Store.seedJson("{\"epa_performacesettings\":["
                + "{\"id\":1,\"activity\":\"4\",\"pbsnodetypeid\":{\"id\":1040},\"nodeparameter\":\"0\",\"areapageregid\":{\"id\":2},"
                + "\"areadisplay\":\"1\",\"areaupdate\":\"1\",\"fieldentry\":[{\"areafieldregid\":{\"id\":1001},"
                + "\"fielddisplay\":\"1\",\"fieldupdate\":\"1\",\"fieldrequired\":\"1\"}],"
                + "\"scoreentry\":[{\"scoreshowareaid\":{\"id\":900,\"scorecontent\":{\"id\":1}}}]},"
                + "{\"id\":2,\"activity\":\"8\",\"pbsnodetypeid\":{\"id\":0},\"nodeparameter\":\"0\",\"areapageregid\":{\"id\":5},"
                + "\"areadisplay\":\"2\",\"areaupdate\":\"1\",\"fieldentry\":[{\"areafieldregid\":{\"id\":1006},"
                + "\"fielddisplay\":\"1\",\"fieldupdate\":\"0\",\"fieldrequired\":\"0\"}],"
                + "\"scoreentry\":[{\"scoreshowareaid\":{\"id\":901,\"scorecontent\":{\"id\":4}}}]},"
                + "{\"id\":11,\"activity\":\"31\",\"pbsnodetypeid\":{\"id\":1040},\"nodeparameter\":\"0\",\"areapageregid\":{\"id\":5},"
                + "\"areadisplay\":\"2\",\"areaupdate\":\"0\",\"fieldentry\":[{\"areafieldregid\":{\"id\":1006},"
                + "\"fielddisplay\":\"4\",\"fieldupdate\":\"0\",\"fieldrequired\":\"3\"}],"
                + "\"scoreentry\":[{\"scoreshowareaid\":{\"id\":904,\"scorecontent\":{\"id\":4}}}]},"
                + "{\"id\":12,\"activity\":\"31\",\"pbsnodetypeid\":{\"id\":1040},\"nodeparameter\":\"0\",\"areapageregid\":{\"id\":5},"
                + "\"areadisplay\":\"0\",\"areaupdate\":\"1\",\"fieldentry\":[{\"areafieldregid\":{\"id\":1006},"
                + "\"fielddisplay\":\"0\",\"fieldupdate\":\"1\",\"fieldrequired\":\"0\"}]},"
                + "{\"id\":13,\"activity\":\"32\",\"pbsnodetypeid\":{\"id\":0},\"nodeparameter\":\"1\",\"areapageregid\":{\"id\":1},"
                + "\"areadisplay\":\"0\",\"areaupdate\":\"1\",\"fieldentry\":[{\"areafieldregid\":{\"id\":7001},"
                + "\"fielddisplay\":\"0\",\"fieldupdate\":\"2\",\"fieldrequired\":\"0\"}],"
                + "\"scoreentry\":[{\"scoreshowareaid\":{\"id\":905,\"scorecontent\":{\"id\":7}}}]}]}");
        // Each cache is rebuilt only when told, so all three updates must follow the seeding or
        // the asserts would read what an earlier load left.
        PermissionAreaMap.updateMap();
        PermissionFieldMap.updateMap();
        PermissionShowAreaMap.updateMap();

        // Rows 11 and 12 share the key 31-1040-0-5; the answer "2" is row 11's, so row 12 does not
        // replace it.
        assertEquals("2", PermissionAreaMap.getAreaDisplayMapValue("31-1040-0-5"));
        // Display code "2" gives true, and "0" (row 13, page 1) gives false.
        assertEquals("true false", PermissionAreaMap.getAreaDisplay("31-1040-0-5") + " " + PermissionAreaMap.getAreaDisplay("32-0-1-1"));
        assertEquals("0", PermissionAreaMap.getAreaUpdateMapValue("31-1040-0-5"));
        // Update code "0" (row 11) gives false and "1" (row 13) gives true.
        assertEquals("false true", PermissionAreaMap.getAreaUpdate("31-1040-0-5") + " " + PermissionAreaMap.getAreaUpdate("32-0-1-1"));
        // Field 1006 of row 11 has display "4", update "0" and required "3", read as true, false
        // and true; row 12's "0" display for the same key is not used.
        assertEquals("4 true false true", PermissionFieldMap.getAreaDisplayMapValue("31-1040-0-1006") + " "
                + PermissionFieldMap.getAreaDisplay("31-1040-0-1006") + " " + PermissionFieldMap.getAreaUpdate("31-1040-0-1006")
                + " " + PermissionFieldMap.getAreaRequired("31-1040-0-1006"));
        // Row 13's field 7001 has update "2", read as true, and required "0", read as false.
        assertEquals("2 true false", PermissionFieldMap.getAreaUpdateMapValue("32-0-1-7001") + " "
                + PermissionFieldMap.getAreaUpdate("32-0-1-7001") + " " + PermissionFieldMap.getAreaRequired("32-0-1-7001"));
        assertEquals("0", PermissionFieldMap.getAreaRequiredMapValue("32-0-1-7001"));
        // Row 11 holds show area 904 for score content 4; row 12 has no score entry.
        assertEquals(904L, PermissionShowAreaMap.getAreaDisplayMapValue("31-1040-0-4"));
        // With node parameter "1", row 13's key carries 1 in the third place and content id 7
        // last.
        assertEquals(905L, PermissionShowAreaMap.getAreaDisplayMapValue("32-0-1-7"));
        // The sequence map is keyed by score content id; id 8 has no entry and gives null.
        assertEquals("40 70 null", PermissionShowAreaMap.getAreaSeqMapValue(4L) + " " + PermissionShowAreaMap.getAreaSeqMapValue(7L)
                + " " + PermissionShowAreaMap.getAreaSeqMapValue(8L));
    }
}
