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

class IndicatorGroupApplicationServiceTest {

    @Test
    void groupIsCopiedToAnotherActivityWithItsIndicators() {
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
        names.add("销售组-副本");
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
        assertNotEquals(601L, insId);
        assertEquals(201L, Store.get("epa_genareainstance", insId).getLong("areaconf"));

        // the indicators are copied under the ids of the new instance rows, the source ones stay
        assertEquals(4, Store.query("epa_genareaindicator", null).size());
        List<DynamicObject> copiedInds = Store.query("epa_genareaindicator", null).stream()
                .filter(ind -> ind.getLong("instanceid") == insId).collect(Collectors.toList());
        assertEquals("[销售额, 回款]", copiedInds.stream().map(ind -> ind.getString("indctrname"))
                .collect(Collectors.toList()).toString());
        assertEquals(Store.get("epa_genareainstance", insId).getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList()),
                copiedInds.stream().map(ind -> ind.getLong("id")).collect(Collectors.toList()));
        assertTrue(service.checkNameIndicatorAreaEntry(2L, insId, "回款"));
        assertFalse(service.checkNameIndicatorAreaEntry(2L, insId, "利润"));
    }
}
