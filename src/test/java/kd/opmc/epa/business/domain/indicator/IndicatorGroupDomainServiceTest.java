package kd.opmc.epa.business.domain.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;

class IndicatorGroupDomainServiceTest {

    private static DynamicObject row(String entity, long id) {
        return Store.query(entity, null).stream().filter(r -> r.getLong("id") == id).findFirst().orElse(null);
    }

    private static String names(DynamicObject areaIns) {
        return areaIns.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("indctrname")).collect(Collectors.toList()).toString();
    }

    @Test
    void groupIndicatorsAndScoresAreSpreadToItsObjects() {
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

        new IndicatorGroupDomainService().updateEvalObjByIndicGroupId(1L);

        // The object's own instance now holds the group's indicators, with weights and totals.
        DynamicObject ins11 = row("epa_objgenareains", 900L);
        assertEquals("[A, B]", names(ins11));
        assertEquals(0, new BigDecimal("60").compareTo(
                ins11.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("realweight")));
        assertEquals(0, new BigDecimal("100").compareTo(ins11.getBigDecimal("areaweight")));
        assertEquals(0, new BigDecimal("80").compareTo(ins11.getBigDecimal("areascore")));
        assertEquals(11L, ins11.getLong("areaactevalobj"));

        // An object without an instance of the area gets a new one, linked from its areaentry.
        DynamicObjectCollection areas12 = row("epa_actevalobj", 12L).getDynamicObjectCollection("areaentry");
        assertEquals(1, areas12.size());
        assertEquals(400L, areas12.get(0).getLong("areaconf"));
        DynamicObject ins12 = row("epa_objgenareains", areas12.get(0).getLong("areains"));
        assertEquals("[A, B]", names(ins12));
        List<Long> rowIds = ins12.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList());
        assertFalse(rowIds.contains(801L) || rowIds.contains(0L));

        // Objects of other groups and the group's own instance are left alone.
        assertEquals(0, row("epa_actevalobj", 13L).getDynamicObjectCollection("areaentry").size());
        assertEquals("[A, B]", names(row("epa_genareainstance", 700L)));
        assertEquals(2, Store.query("epa_objgenareains", null).size());
    }
}
