package kd.opmc.epa.business.application.service.dynpermission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;

class DynPermissionConfigServiceTest {

    /*
     * A plan with an evaluation flow (one node definition 3001 of node type 1040) and result
     * confirmation; a form with a normal area (conf 4000000400), employee info (500) and sum (600);
     * preset settings for the evaluation node's normal area and the result confirmation's sum area. The
     * preset permission caches load once, so every test seeds the same settings.
     */
    private static final String SEED = "{"
            + "\"epa_perfworkflow\":[{\"id\":10,"
            + "\"entryentity\":[{\"node\":{\"id\":4},\"isshow\":true},{\"node\":{\"id\":8},\"isshow\":true}],"
            + "\"flowentry\":[{\"id\":101,\"passnode\":4,\"flowid\":200,\"isenable\":true}]}],"
            + "\"pbs_workflow\":[{\"id\":200,\"entryentity\":[{\"id\":201,\"flowdefproc\":300}]}],"
            + "\"pbs_flowdefproc\":[{\"id\":300,\"nodeentry\":[{\"id\":3001,\"nodename\":\"eval\",\"nodetype\":{\"id\":1040}}]}],"
            + "\"epa_assessform\":[{\"id\":20,\"scorecalcway\":\"20\",\"scoresystem\":{\"id\":1},\"empinfoconf\":500,\"sumconf\":600,"
            + "\"areaconfentry\":[{\"id\":21,\"areareg\":{\"id\":2},\"areareg_id\":2,\"areaconf\":4000000400}]}],"
            + "\"epa_normalconf\":[{\"id\":4000000400,\"entryentity\":[{\"areafield\":{\"id\":1001}},{\"areafield\":{\"id\":1002}}]}],"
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
            + "\"scoreentry\":[{\"scoreshowareaid\":{\"id\":901,\"scorecontent\":{\"id\":4}}}]}]}";

    private static ContentAreaEntry area(List<ContentAreaEntry> areas, long areaPageId) {
        return areas.stream().filter(a -> a.getAreapageId() == areaPageId).findFirst().orElse(null);
    }

    @Test
    void presetPermissionSavedAndReadBackPerNode() {
        Store.seedJson(SEED);
        DynamicObject scheme = new DynamicObject("epa_executescheme");
        scheme.set("id", 77L);
        scheme.set("name", "scheme");
        DynamicPermissionConfigVO preset = PresetPermissionUtils.setDynamicPermissionConfigVO(scheme, 10L, 20L);
        DynPermissionConfigService service = new DynPermissionConfigService();
        Object[] saved = service.insertDynamicPermission(new DynamicPermissionConfigVO[] {preset}, "1");
        long permId = ((DynamicObject) saved[0]).getLong("id");

        DynamicObject stored = Store.query("epa_dynamicpermission", null).get(0);
        assertEquals("1", stored.getString("bindtype"));
        assertEquals(77L, stored.getLong("excutescheme"));
        assertTrue(stored.getDynamicObjectCollection("perconfigentry").stream()
                .filter(r -> r.getLong("flowdefnodeid") == 3001L)
                .allMatch(r -> r.getLong("passnodeid") == 4L && r.getLong("flowvid") == 200L));

        DynamicPermissionConfigVO vo = service.getDynamicPermissions(permId, Arrays.asList(3001L, 8L));

        List<ScopeAreaEntry> evalScope = vo.getScopeAreaEntriesMap().get(3001L);
        assertEquals(1, evalScope.size());
        assertEquals(1L, evalScope.get(0).getScoreContentId());
        assertEquals(900L, evalScope.get(0).getScoreShowAreaId());
        assertEquals(901L, vo.getScopeAreaEntriesMap().get(8L).get(0).getScoreShowAreaId());

        List<ContentAreaEntry> evalAreas = vo.getContentAreaEntriesMap().get(3001L);
        assertEquals(Arrays.asList(1L, 5L, 2L),
                evalAreas.stream().map(ContentAreaEntry::getAreapageId).collect(Collectors.toList()));
        ContentAreaEntry normal = area(evalAreas, 2L);
        assertEquals(4000000400L, normal.getAreapageInsId());
        assertTrue(normal.getAreaDisplay());
        ContentFieldEntry score = normal.getFieldEntries().get(0);
        assertEquals(1001L, score.getAreaFieldId());
        assertTrue(score.getFieldDisplay() && score.getFieldModify() && score.getFieldMustInput());
        assertFalse(normal.getFieldEntries().get(1).getFieldDisplay());
        assertFalse(area(evalAreas, 5L).getAreaDisplay());

        ContentAreaEntry resultSum = area(vo.getContentAreaEntriesMap().get(8L), 5L);
        assertEquals(600L, resultSum.getAreapageInsId());
        assertTrue(resultSum.getAreaDisplay());
        assertTrue(resultSum.getFieldEntries().get(0).getFieldDisplay());
        assertFalse(resultSum.getFieldEntries().get(0).getFieldModify());
        // Complete check (9) was stored but not asked for.
        assertFalse(vo.getContentAreaEntriesMap().containsKey(9L));
    }

    @Test
    void activityCopyReadsBackUnderTheCopiedNodesAndAreas() {
        // The plan's evaluation flow 200 is copied to flow 210, whose node of the same name is
        // 3101; the form's normal area conf 4000000400 is copied to 4000000410, employee info to
        // 510 and sum to 610. (Conf ids are real-sized: the copy looks up the parsed JSON id.)
        Store.seedJson(SEED.substring(0, SEED.length() - 1) + ","
                + "\"pbs_workflow\":[{\"id\":200,\"entryentity\":[{\"id\":201,\"flowdefproc\":300}]},"
                + "{\"id\":210,\"entryentity\":[{\"id\":211,\"flowdefproc\":310}]}],"
                + "\"pbs_flowdefproc\":[{\"id\":300,\"nodeentry\":[{\"id\":3001,\"nodename\":\"eval\",\"nodetype\":{\"id\":1040}}]},"
                + "{\"id\":310,\"nodeentry\":[{\"id\":3101,\"nodename\":\"eval\",\"nodetype\":{\"id\":1040}}]}]}");
        DynamicObject scheme = new DynamicObject("epa_executescheme");
        scheme.set("id", 77L);
        scheme.set("name", "scheme");
        DynPermissionConfigService service = new DynPermissionConfigService();
        Object[] saved = service.insertDynamicPermission(new DynamicPermissionConfigVO[] {
                PresetPermissionUtils.setDynamicPermissionConfigVO(scheme, 10L, 20L)}, "1");
        DynamicObject copyWorkFlow = new DynamicObject("epa_perfworkflow");
        copyWorkFlow.set("id", 11L);
        DynamicObject flowEntry = copyWorkFlow.getDynamicObjectCollection("flowentry").addNew();
        flowEntry.set("passnode", 4L);
        flowEntry.set("flowid", 210L);
        flowEntry.set("sourceentryid", 200L);
        DynamicObject copyForm = new DynamicObject("epa_assessform");
        copyForm.set("id", 21L);
        copyForm.set("empinfoconf", 510L);
        copyForm.set("sumconf", 610L);
        DynamicObject formArea = copyForm.getDynamicObjectCollection("areaconfentry").addNew();
        formArea.set("areareg", 2L);
        formArea.set("areaconf", 4000000410L);
        formArea.set("source", 4000000400L);

        long copyId = new AssessActivityDomainService().copyDynamicpermission(
                ((DynamicObject) saved[0]).getLong("id"), copyWorkFlow, copyForm, 20L);
        DynamicPermissionConfigVO vo = service.getDynamicPermissions(copyId, Arrays.asList(3101L, 3001L, 8L));

        List<ContentAreaEntry> evalAreas = vo.getContentAreaEntriesMap().get(3101L);
        assertEquals(Arrays.asList(510L, 610L, 4000000410L),
                evalAreas.stream().map(ContentAreaEntry::getAreapageInsId).collect(Collectors.toList()));
        assertTrue(area(evalAreas, 2L).getFieldEntries().get(0).getFieldModify());
        assertEquals(900L, vo.getScopeAreaEntriesMap().get(3101L).get(0).getScoreShowAreaId());
        assertFalse(vo.getContentAreaEntriesMap().containsKey(3001L));
        assertEquals(610L, area(vo.getContentAreaEntriesMap().get(8L), 5L).getAreapageInsId());
    }
}
