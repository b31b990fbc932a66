/*
 * Builds a dynamic permission configuration from an execute scheme, saves it, and reads it back.
 * The workflow's visible nodes and flow entries, the assessment form's area configurations and the
 * seeded performance settings decide which score scopes and content areas each node gets. The
 * workflow's flow entry leads node 4 into workflow 200, whose process has nodes 3001 and 3002, so
 * those node ids appear next to nodes 8 and 9. A second case builds the independent variant from
 * workflow 11, where the evaluation node is hidden. The two helpers turn the VO maps into sorted
 * strings so that built and read-back configurations can be compared as text.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

class PresetPermissionUtilsTest {

    @Test
    void presetPermissionsFollowTheVisibleNodesOfTheWorkflow() {
        // Workflow 10 shows the evaluation node (two node definitions) and result confirmation;
        // workflow 11 hides its evaluation node, so only the summary nodes get content.
        Store.seedJson("{\"epa_perfworkflow\":["
                + "{\"id\":10,\"entryentity\":[{\"node\":{\"id\":4},\"isshow\":true},{\"node\":{\"id\":8},\"isshow\":true}],"
                + "\"flowentry\":[{\"id\":101,\"passnode\":4,\"flowid\":200}]},"
                + "{\"id\":11,\"entryentity\":[{\"node\":{\"id\":4},\"isshow\":false},{\"node\":{\"id\":5},\"isshow\":true},"
                + "{\"node\":{\"id\":8},\"isshow\":true}],\"flowentry\":[{\"id\":111,\"passnode\":4,\"flowid\":200}]}],"
                + "\"pbs_workflow\":[{\"id\":200,\"entryentity\":[{\"id\":201,\"flowdefproc\":300}]}],"
                + "\"pbs_flowdefproc\":[{\"id\":300,\"nodeentry\":[{\"id\":3001,\"nodetype\":{\"id\":1040}},"
                + "{\"id\":3002,\"nodetype\":{\"id\":1050}}]}],"
                + "\"epa_assessform\":[{\"id\":20,\"scorecalcway\":\"20\",\"scoresystem\":{\"id\":1},\"empinfoconf\":500,\"sumconf\":600,"
                + "\"areaconfentry\":[{\"id\":21,\"areareg\":{\"id\":2},\"areareg_id\":2,\"areaconf\":400}]}],"
                + "\"epa_normalconf\":[{\"id\":400,\"entryentity\":[{\"areafield\":{\"id\":1001}},{\"areafield\":{\"id\":1003}}]}],"
                + "\"epa_empinfoconf\":[{\"id\":500,\"entryentity\":[{\"areafield\":{\"id\":7001}}]}],"
                + "\"epa_sumconf\":[{\"id\":600,\"entryentity\":[{\"areafield\":{\"id\":1006}}]}],"
                + "\"epa_performacesettings\":["
                + "{\"id\":1,\"activity\":\"4\",\"pbsnodetypeid\":{\"id\":1040},\"nodeparameter\":\"0\",\"areapageregid\":{\"id\":2},"
                + "\"areadisplay\":\"1\",\"areaupdate\":\"1\",\"fieldentry\":[{\"areafieldregid\":{\"id\":1001},"
                + "\"fielddisplay\":\"1\",\"fieldupdate\":\"1\",\"fieldrequired\":\"1\"}],"
                + "\"scoreentry\":[{\"scoreshowareaid\":{\"id\":900,\"scorecontent\":{\"id\":1}}}]},"
                + "{\"id\":2,\"activity\":\"8\",\"pbsnodetypeid\":{\"id\":0},\"nodeparameter\":\"0\",\"areapageregid\":{\"id\":5},"
                + "\"areadisplay\":\"2\",\"areaupdate\":\"1\",\"fieldentry\":[{\"areafieldregid\":{\"id\":1006},"
                + "\"fielddisplay\":\"1\",\"fieldupdate\":\"0\",\"fieldrequired\":\"0\"}],"
                + "\"scoreentry\":[{\"scoreshowareaid\":{\"id\":901,\"scorecontent\":{\"id\":4}}}]}]}");
        // The scheme is built in memory rather than seeded, and it reaches workflow 10 and form 20
        // by id.
        DynamicObject scheme = new DynamicObject("epa_executescheme");
        scheme.set("id", 77L);
        scheme.set("name", "Plan");
        scheme.set("perfworkflow", 10L);
        scheme.set("assessform", 20L);

        DynamicPermissionConfigVO vo = PresetPermissionUtils.setDynamicPermissionConfigVO(scheme);
        assertEquals("Plan", vo.getPermissionName());
        // Only the prefix is checked: the scheme id 77 followed by "-1-".
        assertTrue(vo.getPermissionNumber().startsWith("77-1-"));
        // scope: the evaluation score of node type 1040 and the summary score of result confirmation
        assertEquals("{8=[4:901], 3001=[1:900]}", scopes(vo));
        // content: every node definition and both summary nodes get employee, sum and normal areas
        assertEquals("{8=[1, 5, 2], 9=[1, 5, 2], 3001=[1, 5, 2], 3002=[1, 5, 2]}", contents(vo));
        // saved as the plan's permission, each node definition's rows name its flow and node, and read back the same;
        // the normal area shows the field set to show and hides the other
        DynPermissionConfigService store = new DynPermissionConfigService();
        // The insert returns an array, and its first element is the saved configuration row.
        DynamicObject saved = (DynamicObject) store.insertDynamicPermission(new DynamicPermissionConfigVO[]{vo}, "1")[0];
        // Node 3001 came through flow entry 101, so its rows are expected to carry pass node 4 and
        // flow 200.
        assertTrue(saved.getDynamicObjectCollection("perconfigentry").stream().filter(r -> r.getLong("flowdefnodeid") == 3001L)
                .allMatch(r -> r.getLong("passnodeid") == 4L && r.getLong("flowvid") == 200L));
        // The configuration is read back by the saved id for the same four node ids, and it should
        // print the same scopes and contents.
        DynamicPermissionConfigVO back = store.getDynamicPermissions(saved.getLong("id"), Arrays.asList(8L, 9L, 3001L, 3002L));
        assertEquals(scopes(vo) + contents(vo), scopes(back) + contents(back));
        // Index 2 is the normal area, the third of [1, 5, 2]. Configuration 400 lists fields 1001
        // and 1003, and only 1001 is set to display, giving true, false.
        assertEquals("[true, false]", back.getContentAreaEntriesMap().get(3001L).get(2).getFieldEntries().stream()
                .map(f -> String.valueOf(f.getFieldDisplay())).collect(Collectors.toList()).toString());

        // The independent variant takes the workflow and form ids directly, together with a name
        // and number.
        DynamicPermissionConfigVO hidden = PresetPermissionUtils.setDynamicPermissionConfigVOForIndependent(11L, 20L, "Own", "N1");
        // Workflow 11 hides node 4, so no score scope is produced, and nodes 8 and 9 receive only
        // the summary area.
        assertEquals("{}", scopes(hidden));
        assertEquals("{8=[" + ContentAreaUtils.SUMMARY_AREA_ID + "], 9=[" + ContentAreaUtils.SUMMARY_AREA_ID + "]}",
                contents(hidden));
    }

    /**
     * Each scope entry is written as scoreContentId:scoreShowAreaId, and the TreeMap sorts node
     * ids so the string is stable.
     */
    private static String scopes(DynamicPermissionConfigVO vo) {
        return new TreeMap<>(vo.getScopeAreaEntriesMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                e -> e.getValue().stream().map(s -> s.getScoreContentId() + ":" + s.getScoreShowAreaId())
                        .collect(Collectors.toList())))).toString();
    }

    /**
     * Lists the area page ids per node in entry order, with keys sorted.
     */
    private static String contents(DynamicPermissionConfigVO vo) {
        return new TreeMap<>(vo.getContentAreaEntriesMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                e -> e.getValue().stream().map(ContentAreaEntry::getAreapageId).collect(Collectors.toList())))).toString();
    }
}
