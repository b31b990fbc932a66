package kd.opmc.epa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.domain.activity.AssessActivityDomainServiceTest;

class ActivityPermissionUtilsTest {

    @Test
    void eachActivityGetsItsOwnWorkflowFormAndPermission() throws Exception {
        Store.seedJson("{" + AssessActivityDomainServiceTest.PLAN_DATA + "}");
        DynamicObject[] activities = {activity(10L, null), activity(10L, null), activity(11L, 99L)};
        ActivityPermissionUtils.setActivityAndCopyFlow(activities);

        // the third already has its permission and is left as it is
        assertEquals(99L, activities[2].getLong("dynamicpermission"));
        assertEquals(0L, activities[2].getLong("perfworkflow"));
        assertEquals(2, Store.query("epa_perfworkflow", null).size() - 1);
        assertEquals(2, Store.query("epa_assessform", null).size() - 1);

        DynamicObject activity = activities[0];
        // the copied workflow keeps only the enabled flow of a shown node, pointing at a copied flow
        DynamicObject workflow = Store.get("epa_perfworkflow", activity.get("perfworkflow"));
        assertEquals(activity.getLong("id"), workflow.getLong("activityid"));
        DynamicObjectCollection flowEntries = workflow.getDynamicObjectCollection("flowentry");
        assertEquals(1, flowEntries.size());
        assertEquals(200L, flowEntries.get(0).getLong("sourceentryid"));
        DynamicObject flow = Store.get("pbs_workflow", flowEntries.get(0).get("flowid"));
        assertEquals(200L, flow.getLong("sourceflowid"));
        DynamicObject defProc = Store.get("pbs_flowdefproc", flow.getDynamicObjectCollection("entryentity").get(0).get("flowdefproc"));
        long auditNode = defProc.getDynamicObjectCollection("nodeentry").get(1).getLong("id");

        // the copied form has its own area, sum and employee configs; without a sum level the level field goes
        DynamicObject form = Store.get("epa_assessform", activity.get("assessform"));
        DynamicObject area = form.getDynamicObjectCollection("areaconfentry").get(0);
        assertEquals(4000000400L, area.getLong("source"));
        assertEquals("Goals", Store.get("epa_normalconf", area.get("areaconf")).getString("areacustname"));
        assertEquals(1, Store.get("epa_sumconf", form.get("sumconf")).getDynamicObjectCollection("entryentity").size());

        // the copied permission follows the copies; the row of a flow that was not copied is dropped
        DynamicObject permission = Store.get("epa_dynamicpermission", activity.get("dynamicpermission"));
        assertEquals("2", permission.getString("bindtype"));
        DynamicObjectCollection rows = permission.getDynamicObjectCollection("perconfigentry");
        assertEquals(2, rows.size());
        assertEquals(flow.getLong("id"), rows.get(0).getLong("flowvid"));
        assertEquals(auditNode, rows.get(0).getLong("flowdefnodeid"));
        assertEquals(area.getLong("areaconf"), areaInstance(rows.get(0)));
        assertEquals(form.getLong("sumconf"), areaInstance(rows.get(1)));

        // a plan without a permission record of its own still gets its copies, and no permission
        DynamicObject[] unbound = {activity(12L, null)};
        ActivityPermissionUtils.setActivityAndCopyFlow(unbound);
        assertNull(unbound[0].get("dynamicpermission"));
        assertEquals(unbound[0].getLong("id"), Store.get("epa_perfworkflow", unbound[0].get("perfworkflow")).getLong("activityid"));
    }

    private static DynamicObject activity(long executeSchemeId, Long permissionId) {
        DynamicObject activity = new DynamicObject("epa_activity");
        activity.set("executescheme", Store.get("epa_executescheme", executeSchemeId));
        activity.set("dynamicpermission", permissionId);
        return activity;
    }

    private static long areaInstance(DynamicObject row) throws Exception {
        Map<?, ?> map = new ObjectMapper().readValue(row.getString("mainconfiguration"), Map.class);
        return ((Number) map.get("areapageInsId")).longValue();
    }
}
