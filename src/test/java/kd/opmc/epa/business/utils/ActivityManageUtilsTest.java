/*
 * Tests ActivityManageUtils in two steps against one seed. The first step builds the query filters
 * with generatorFilter, which limits assess objects to the period, the scope groups, files not yet
 * joined and files in use. The second step uses valid to sort picked ids into passed and failed
 * lists, with one message line per failure.
 */
package kd.opmc.epa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.orm.query.QFilter;

class ActivityManageUtilsTest {

    /**
     * Builds one assess object row under scheme 10. The employee id is the object id + 600, the
     * name is "E"+id and both numbers are "N"+id, so for example 104 gives E104 (N104) and
     * employee 704. endcycle is always 2023Q4.
     */
    private static String object(long id, long group, long perfile, String status, String startCycle) {
        return "{\"id\":" + id + ",\"scheme\":{\"id\":10},\"assgroup\":{\"id\":" + group + ",\"name\":\"G" + group + "\"},"
                + "\"perfile\":{\"id\":" + perfile + ",\"archivesstatus\":\"" + status + "\"},"
                + "\"employee\":{\"id\":" + (id + 600) + ",\"name\":\"E" + id + "\",\"number\":\"N" + id + "\",\"empnumber\":\"N" + id + "\"},"
                + "\"startcycle\":\"" + startCycle + "\",\"endcycle\":\"2023Q4\"}";
    }

    @Test
    void assessObjectsCoveringThePeriodCanBeAdded() {
        // quarterly scheme, activity in May: objects must start by 2023Q2, be in a scope group, not
        // yet joined and in use
        Store.seedJson("{\"epa_scheme\":[{\"id\":10,\"cycletype\":{\"id\":1363180109330260992},"
                + "\"starttimetag\":{\"name\":\"Q1\"},\"isperiodassess\":true}],"
                + "\"epa_activity\":[{\"id\":1,\"name\":\"Act\",\"period\":\"2023M05\",\"scheme\":{\"id\":10},"
                + "\"executescheme\":{\"id\":20,\"assessscope\":{\"id\":30}},\"assgroupentry\":[{\"id\":2,\"assgroup\":{\"id\":40}}]}],"
                + "\"epa_assessgroup\":[{\"id\":40,\"objectscope\":30},{\"id\":41,\"objectscope\":30}],"
                + "\"epa_actevalobj\":[{\"id\":500,\"activity\":{\"id\":1},\"perffile\":{\"id\":203}}],"
                + "\"epa_assessobject\":[" + object(101, 40, 201, "1", "2023Q1") + "," + object(102, 40, 202, "1", "2023Q3") + ","
                + object(103, 40, 203, "1", "2023Q1") + "," + object(104, 41, 204, "1", "2023Q2") + ","
                + object(105, 40, 205, "2", "2023Q1") + "]}");

        List<QFilter> filters = new ArrayList<>();
        // generatorFilter adds its filters to the list it is given, from the activity row and the
        // scheme id.
        ActivityManageUtils.generatorFilter(Store.get("epa_activity", 1L), 10L, filters);
        List<Long> pickable = Store.query("epa_assessobject", filters.toArray(new QFilter[0])).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
        // 102 starts in 2023Q3, 103 has joined, and 105's file has archivesstatus "2". Object 104
        // passes because its group 41 is in scope 30.
        assertEquals(Arrays.asList(101L, 104L), pickable);

        List<Long> ok = new ArrayList<>();
        List<Long> failed = new ArrayList<>();
        StringBuilder message = new StringBuilder();
        // valid fills the ok and failed lists and the message from the picked ids and the activity
        // id.
        ActivityManageUtils.valid(ok, failed, message, new Object[]{101L, 102L, 103L, 104L, 105L}, 1L);
        assertEquals(Collections.singletonList(101L), ok);
        // Object 104 fails at this step because the activity has no group 41.
        assertEquals(Arrays.asList(102L, 103L, 104L, 105L), failed);
        // The message lines are joined with "\n" and have no trailing newline. Objects 102 and 103
        // get the same text (not found in the current list, or already joined), 104 names the
        // missing group G41, and 105's file has been stopped.
        assertEquals("E102（N102）：当前列表未找到该数据，或已加入考核活动。\nE103（N103）：当前列表未找到该数据，或已加入考核活动。\n"
                + "E104（N104）：考核活动中无考核组“G41”。\nE105（N105）：绩效档案已“停止使用”。", message.toString());
    }
}
