/*
 * Checks two indicator group operations on a seeded in-memory store. The first copies a group into
 * another activity: it picks a free name, maps each area to the target form's configuration
 * through its source id, drops areas with no match, and copies the area instances and indicator
 * rows under new ids. The second spreads a group's indicators and scores to the evaluation objects
 * of that group. It refills an object's existing area instance or creates and links a new one, and
 * it leaves other groups' objects and the group's own instance untouched.
 */
package kd.opmc.epa.business.application.service.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class IndicatorGroupApplicationServiceTest {

    @Test
    void groupIsCopiedToAnotherActivityWithItsIndicators() {
        // The target form 11 has an area entry with configuration 201 and source 101, so group
        // area 71 (configuration 101) maps to 201. No entry has source 102, so area 72 has no
        // target.
        Store.seedJson("{\"epa_activity\":[{\"id\":2,\"assessform\":11}],"
                + "\"epa_assessform\":[{\"id\":11,\"areaconfentry\":[{\"id\":1,\"areaconf\":201,\"source\":101}]}],"
                + "\"epa_indicatorgroup\":[{\"id\":7,\"name\":\"销售组\",\"activity\":1,\"indareaconfentry\":["
                + "{\"id\":71,\"area\":2,\"areaconf\":{\"id\":101,\"areacustname\":\"一般指标\"},\"areainstance\":601},"
                + "{\"id\":72,\"area\":3,\"areaconf\":{\"id\":102,\"areacustname\":\"加减分\"},\"areainstance\":602}]}],"
                + "\"epa_genareainstance\":[{\"id\":601,\"areaconf\":101,\"entryentity\":["
                + "{\"id\":901,\"indctrname\":\"销售额\",\"weight\":60},{\"id\":902,\"indctrname\":\"回款\",\"weight\":40}]}],"
                + "\"epa_addsubareains\":[{\"id\":602,\"areaconf\":102,\"entryentity\":[]}],"
                + "\"epa_genareaindicator\":[{\"id\":901,\"instanceid\":601,\"indctrname\":\"销售额\",\"weight\":60},"
                + "{\"id\":902,\"instanceid\":601,\"indctrname\":\"回款\",\"weight\":40}]}");
        IndicatorGroupApplicationService service = IndicatorGroupApplicationService.getInstance();
        DynamicObject group = service.queryIndicatorGroup(7L);
        // the copy's first name is taken in the target activity already
        Set<String> names = new HashSet<>();
        // With the first copy name already taken, the copy is expected to get a numeric suffix 1.
        names.add("销售组-副本");
        // item1 is the new group id and item2.item2 lists the names of areas left out. item2.item1
        // is not checked here.
        Tuple<Long, Tuple<List<Map<String, Object>>, List<String>>> copied =
                service.copyIndicatorGroup(group, names, 2L);

        DynamicObject copy = Store.get("epa_indicatorgroup", copied.item1);
        assertEquals("销售组-副本1", copy.getString("name"));
        assertEquals(2L, copy.getLong("activity"));
        // the plus-minus area has no configuration on the target form and is left out
        assertEquals("[加减分]", copied.item2.item2.toString());
        assertEquals(1, copy.getDynamicObjectCollection("indareaconfentry").size());
        DynamicObject areaRow = copy.getDynamicObjectCollection("indareaconfentry").get(0);
        assertEquals(201L, areaRow.getLong("areaconf"));
        long insId = areaRow.getLong("areainstance");
        // The copied area points to a new instance, not to the source instance 601, and that
        // instance carries the target configuration 201.
        assertNotEquals(601L, insId);
        assertEquals(201L, Store.get("epa_genareainstance", insId).getLong("areaconf"));

        // the indicators are copied under the ids of the new instance rows, the source ones stay
        assertEquals(4, Store.query("epa_genareaindicator", null).size());
        List<DynamicObject> copiedInds = Store.query("epa_genareaindicator", null).stream()
                .filter(ind -> ind.getLong("instanceid") == insId).collect(Collectors.toList());
        assertEquals("[销售额, 回款]", copiedInds.stream().map(ind -> ind.getString("indctrname"))
                .collect(Collectors.toList()).toString());
        // Each copied indicator's id equals the id of the matching entry row of the new instance,
        // in the same order.
        assertEquals(Store.get("epa_genareainstance", insId).getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList()),
                copiedInds.stream().map(ind -> ind.getLong("id")).collect(Collectors.toList()));
        // The name check finds an existing indicator name in the copied instance and misses one
        // that is absent.
        assertTrue(service.checkNameIndicatorAreaEntry(2L, insId, "回款"));
        assertFalse(service.checkNameIndicatorAreaEntry(2L, insId, "利润"));
    }

    @Test
    void groupIndicatorsAndScoresAreSpreadToItsObjects() {
        // Group 1 belongs to activity 50 and holds area instance 700 with A (weight 60, score 50)
        // and B (weight 40, score 30). Object 11 already has instance 900 with one old row, object
        // 12 has no area rows, and object 13 belongs to group 2.
        Store.seedJson("{"
                + "\"epa_indicatorgroup\":[{\"id\":1,\"activity\":{\"id\":50},"
                + "\"indareaconfentry\":[{\"id\":2,\"area\":{\"id\":2},\"areaconf\":400,\"areainstance\":700}]}],"
                + "\"epa_genareainstance\":[{\"id\":700,\"areaconf\":400,\"entryentity\":["
                + "{\"id\":801,\"indctrname\":\"A\",\"weight\":60,\"indctrscore\":50},"
                + "{\"id\":802,\"indctrname\":\"B\",\"weight\":40,\"indctrscore\":30}]}],"
                + "\"epa_actevalobj\":["
                + "{\"id\":11,\"activity\":{\"id\":50},\"indigroup\":{\"id\":1},"
                + "\"areaentry\":[{\"id\":111,\"areareg\":{\"id\":2},\"areaconf\":400,\"areains\":900}]},"
                + "{\"id\":12,\"activity\":{\"id\":50},\"indigroup\":{\"id\":1}},"
                + "{\"id\":13,\"activity\":{\"id\":50},\"indigroup\":{\"id\":2}}],"
                + "\"epa_objgenareains\":[{\"id\":900,\"areaconf\":400,\"areaactevalobj\":11,"
                + "\"entryentity\":[{\"id\":901,\"indctrname\":\"old\",\"weight\":100}]}],"
                + "\"epa_activity\":[{\"id\":50,\"assessform\":{\"id\":20}}],"
                + "\"epa_assessform\":[{\"id\":20,\"areaweightctrl\":\"20\",\"indweightctrl\":\"10\",\"numaccuracy\":\"2\"}],"
                + "\"epa_normalconf\":[{\"id\":400,\"isforcedcontrol\":false}]}");

        // Only objects whose indigroup is 1, which are 11 and 12, should change.
        IndicatorGroupApplicationService.getInstance().updateEvalObjByIndicGroupId(1L);

        // the object's own instance now holds the group's indicators, with weights and totals
        DynamicObject ins11 = Store.get("epa_objgenareains", 900L);
        assertEquals("[A, B]", names(ins11));
        // Row A's real weight is 60. The area weight 100 and area score 80 match 60 + 40 and 50 +
        // 30, and instance 900 stays linked to object 11.
        assertEquals("60 100 80 11", ins11.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("realweight").intValue()
                + " " + ins11.getBigDecimal("areaweight").intValue() + " " + ins11.getBigDecimal("areascore").intValue()
                + " " + ins11.getLong("areaactevalobj"));
        // an object without an instance of the area gets a new one with new rows, linked from its areaentry
        DynamicObjectCollection areas12 = Store.get("epa_actevalobj", 12L).getDynamicObjectCollection("areaentry");
        assertEquals(400L, areas12.get(0).getLong("areaconf"));
        DynamicObject ins12 = Store.get("epa_objgenareains", areas12.get(0).getLong("areains"));
        assertEquals("[A, B]", names(ins12));
        List<Long> rowIds = ins12.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList());
        // The new rows get fresh ids, so neither the group's 801 nor 0 may appear.
        assertFalse(rowIds.contains(801L) || rowIds.contains(0L));
        // objects of other groups and the group's own instance are left alone
        assertEquals(0, Store.get("epa_actevalobj", 13L).getDynamicObjectCollection("areaentry").size());
        assertEquals("[A, B]", names(Store.get("epa_genareainstance", 700L)));
        // Instance 900 is refilled rather than replaced, so there are only two object instances:
        // 900 and the one for object 12.
        assertEquals(2, Store.query("epa_objgenareains", null).size());
    }

    /**
     * Lists the indicator names of an instance's entry rows in order.
     */
    private static String names(DynamicObject areaIns) {
        return areaIns.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("indctrname")).collect(Collectors.toList()).toString();
    }
}
