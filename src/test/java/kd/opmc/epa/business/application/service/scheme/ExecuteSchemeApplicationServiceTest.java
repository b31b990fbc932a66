/*
 * Checks the execute scheme service. Blank plans from generateEmpty are saved in a batch, then
 * listed by scheme with an optional name filter. A plan's time tag cycle type is compared with its
 * scheme's, the plan's assessment form is read, and plans are deleted by id or by filter.
 */
package kd.opmc.epa.business.application.service.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

class ExecuteSchemeApplicationServiceTest {

    @Test
    void plansAreSavedFoundCheckedForTheirCycleAndDeletedWithTheirPermission() {
        // Scheme 1 is not periodic and holds its cycle type directly. Scheme 2 is periodic and
        // holds it in a periodconfentity row, and the assertions expect a match through that row.
        Store.seedJson("{\"epa_scheme\":[{\"id\":1,\"isperiodassess\":false,\"cycletype\":{\"id\":3}},"
                + "{\"id\":2,\"isperiodassess\":true,\"periodconfentity\":[{\"pcycletype\":{\"id\":4}}]}],"
                + "\"epa_executescheme\":[{\"id\":10,\"scheme\":1,\"name\":\"Year plan\",\"number\":\"P10\","
                + "\"assessform\":{\"id\":40},\"timetag\":{\"id\":30,\"cycletype\":{\"id\":3}}},"
                + "{\"id\":11,\"scheme\":1,\"name\":\"Quarter plan\",\"number\":\"P11\",\"timetag\":{\"id\":31,\"cycletype\":{\"id\":4}}},"
                + "{\"id\":12,\"scheme\":2,\"name\":\"Quarter plan\",\"number\":\"P12\",\"timetag\":{\"id\":31,\"cycletype\":{\"id\":4}}}],"
                + "\"epa_assessform\":[{\"id\":40,\"name\":\"Form\",\"scoresystem\":{\"id\":7}}],"
                + "\"epa_dynamicpermission\":[{\"id\":90,\"excutescheme\":{\"id\":10},\"bindtype\":\"1\"},"
                + "{\"id\":91,\"excutescheme\":{\"id\":10},\"bindtype\":\"2\"},{\"id\":92,\"excutescheme\":{\"id\":11},\"bindtype\":\"1\"}]}");
        ExecuteSchemeApplicationService service = ExecuteSchemeApplicationService.getInstance();
        DynamicObjectCollection plans = new DynamicObjectCollection();
        for (String name : Arrays.asList("Half A", "Half B")) {
            DynamicObject plan = service.generateEmpty();
            plan.set("scheme", 2L);
            plan.set("name", name);
            plans.add(plan);
        }
        service.batchSave(plans);
        assertEquals(3, service.queryListBySchemeId(2L).length);
        // The name argument matches part of the name: "Half" finds both new plans of scheme 2 and
        // "Quarter" finds only plan 11 in scheme 1.
        assertEquals(2, service.queryListBySchemeId(2L, "Half").length);
        assertEquals("P11", service.queryListBySchemeId(1L, "Quarter")[0].getString("number"));

        // Plan 10's time tag has cycle type 3, the same as scheme 1, while plan 11's has 4. Plan
        // 12 and scheme 2 both give 4.
        assertTrue(service.isSameTopCycleType(1L, 10L));
        // a quarter plan under a yearly scheme
        assertFalse(service.isSameTopCycleType(1L, 11L));
        assertTrue(service.isSameTopCycleType(2L, 12L));
        assertEquals("Form", service.queryAssessForm(10L).getString("name"));

        // Deleting plan 10 removes its permission row 90 with bindtype 1 but keeps row 91 with
        // bindtype 2, as well as row 92, which belongs to plan 11.
        service.deleteById(10L);
        assertEquals(4, service.count(null));
        assertEquals("[91, 92]", Arrays.toString(Store.query("epa_dynamicpermission", null).stream()
                .map(p -> p.getLong("id")).toArray()));
        // Scheme 2 now holds plan 12 and the two new ones, so its filter removes three of the four
        // and leaves plan 11.
        service.deleteByFilter(new QFilter[]{new QFilter("scheme", "=", 2L)});
        assertEquals(1, service.count(null));
    }
}
