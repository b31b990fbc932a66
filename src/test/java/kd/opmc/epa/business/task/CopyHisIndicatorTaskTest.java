/*
 * Runs CopyHisIndicatorTask for three evaluation objects of activity 2, copying indicators from
 * activity 1. It checks the success, partial and failure counts and the area instances after the
 * copy. Each object is matched to the earlier object with the same perffilev, and each area to the
 * earlier area whose configuration has the same areacustname.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Run;
import host.Store;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;

class CopyHisIndicatorTaskTest {

    @Test
    @SuppressWarnings("unchecked")
    void indicatorsOfAreasWithTheSameNameAreCopiedFromTheEarlierActivity() throws Exception {
        // 21 finds both areas in activity 1, 22 only KPI, 23 is formulating already
        Store.seedJson("{\"epa_activity\":[{\"id\":1,\"assessform\":{\"id\":70}},{\"id\":2,\"assessform\":{\"id\":71}}],"
                + "\"epa_assessform\":[{\"id\":70},{\"id\":71}],"
                + "\"epa_normalconf\":[{\"id\":51,\"areacustname\":\"KPI\"},{\"id\":61,\"areacustname\":\"KPI\"}],"
                + "\"epa_plusminusconf\":[{\"id\":52,\"areacustname\":\"Bonus\"},{\"id\":62,\"areacustname\":\"Bonus\"}],"
                + "\"epa_actevalobj\":["
                + "{\"id\":11,\"activity\":{\"id\":1},\"perffilev\":{\"id\":301},\"areaentry\":[{\"areareg\":{\"id\":2},\"areaconf\":51,\"areains\":801},{\"areareg\":{\"id\":3},\"areaconf\":52,\"areains\":802}]},"
                + "{\"id\":12,\"activity\":{\"id\":1},\"perffilev\":{\"id\":302},\"areaentry\":[{\"areareg\":{\"id\":2},\"areaconf\":51,\"areains\":803}]},"
                + "{\"id\":21,\"activity\":{\"id\":2},\"perffilev\":{\"id\":301},\"assessstaus\":\"10\",\"areaentry\":[{\"areareg\":{\"id\":2},\"areaconf\":61,\"areains\":811},{\"areareg\":{\"id\":3},\"areaconf\":62,\"areains\":812}]},"
                + "{\"id\":22,\"activity\":{\"id\":2},\"perffilev\":{\"id\":302},\"assessstaus\":\"10\",\"areaentry\":[{\"areareg\":{\"id\":2},\"areaconf\":61,\"areains\":813},{\"areareg\":{\"id\":3},\"areaconf\":62,\"areains\":814}]},"
                + "{\"id\":23,\"activity\":{\"id\":2},\"perffilev\":{\"id\":303},\"assessstaus\":\"20\",\"employee\":{\"name\":\"Cy\",\"empnumber\":\"E3\"},\"areaentry\":[]}],"
                + "\"epa_objgenareains\":[{\"id\":801,\"entryentity\":[{\"indctrname\":\"Sales\",\"weight\":60},{\"indctrname\":\"Cost\",\"weight\":40}]},"
                + "{\"id\":803,\"entryentity\":[{\"indctrname\":\"Quality\",\"weight\":100}]},"
                + "{\"id\":811,\"entryentity\":[{\"indctrname\":\"Old\",\"weight\":100}]},{\"id\":813}],"
                + "\"epa_objaddsubareains\":[{\"id\":802,\"entryentity\":[{\"indctrname\":\"Award\",\"weight\":5}]},{\"id\":812},{\"id\":814}]}");

        // Each parameter is a serialized object in Base64; copyActId carries 1, the activity the
        // indicators come from, and fromActId carries 2, the activity of the three objects.
        Map<String, Object> outcome = (Map<String, Object>) Run.start(CopyHisIndicatorTask.class.getName(),
                "{\"evalObjectIds\":\"" + SerializationUtils.serializeToBase64(new Object[]{21L, 22L, 23L})
                        + "\",\"copyActId\":\"" + SerializationUtils.serializeToBase64(1L)
                        + "\",\"fromActId\":\"" + SerializationUtils.serializeToBase64(2L) + "\"}");

        Map<String, Object> data = (Map<String, Object>) outcome.get("data");
        // Object 21 finds object 11 (perffilev 301), which has both a KPI and a Bonus area, so
        // both are filled.
        assertEquals(1, data.get("success"));
        // Object 22 finds object 12 (perffilev 302), which has only a KPI area, so its Bonus area
        // stays as it was.
        assertEquals(1, data.get("halfsuccess"));
        // Object 23, with assessstaus "20", is the one failure.
        assertEquals(1, data.get("fail"));
        DynamicObjectCollection kpi = Store.get("epa_objgenareains", 811L).getDynamicObjectCollection("entryentity");
        // Sales and Cost replace the Old entry instead of being added after it, so the count is 2,
        // not 3.
        assertEquals(2, kpi.size());
        assertEquals("Sales", kpi.get(0).getString("indctrname"));
        // The area weight, unset before the run, now equals the copied weights 60 + 40.
        assertEquals(0, new BigDecimal(100).compareTo(Store.get("epa_objgenareains", 811L).getBigDecimal("areaweight")));
        assertEquals("Award", Store.get("epa_objaddsubareains", 812L).getDynamicObjectCollection("entryentity").get(0).getString("indctrname"));
        assertEquals("Quality", Store.get("epa_objgenareains", 813L).getDynamicObjectCollection("entryentity").get(0).getString("indctrname"));
        // Area 814 had no entries and gets none.
        assertEquals(0, Store.get("epa_objaddsubareains", 814L).getDynamicObjectCollection("entryentity").size());
    }
}
