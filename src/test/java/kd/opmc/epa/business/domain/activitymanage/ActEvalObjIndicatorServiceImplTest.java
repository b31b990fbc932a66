/*
 * Checks three ways of spreading indicator weights evenly: over one evaluation object's area
 * instances, over an indicator group's own instances, and over the instances of every object in a
 * group. Only area configurations whose epa_normalconf row has ispartin true are touched. Each
 * participating instance splits 100 across its entries, rounds to numaccuracy decimals and writes
 * 100 into its areaweight.
 */
package kd.opmc.epa.business.domain.activitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;

class ActEvalObjIndicatorServiceImplTest {

    /**
     * Reads one instance as a list of the given entry field, with "-" for a missing value,
     * followed by "/" and the instance's areaweight. An untouched instance therefore shows null
     * after the slash.
     */
    private static String weights(String entity, long id, String field) {
        List<String> values = Store.get(entity, id).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getBigDecimal(field) == null ? "-" : r.getBigDecimal(field).toPlainString())
                .collect(Collectors.toList());
        return values + "/" + Store.get(entity, id).getBigDecimal("areaweight");
    }

    @Test
    void weightsAreSpreadOverParticipatingAreasOfAnObjectAGroupAndTheGroupsObjects() {
        // The seed's $refs and $tables entries tell the store which entity the areaconf field and
        // the epa_genareains_assign table stand for. ispartin is true on configuration 400 and
        // false on 401, so instances 900, 902 and 700 take part while 901 and 701 keep their
        // weight 7.
        Store.seedJson("{\"$refs\":{\"areaconf\":\"epa_normalconf\"},"
                + "\"$tables\":{\"epa_genareains_assign\":\"epa_objgenareains\"},"
                + "\"epa_normalconf\":[{\"id\":400,\"ispartin\":true},{\"id\":401,\"ispartin\":false}],"
                + "\"epa_assessform\":[{\"id\":20,\"numaccuracy\":\"2\",\"scaletype\":\"30\",\"areaconfentry\":["
                + "{\"areareg\":{\"id\":2},\"areaconf\":400},{\"areareg\":{\"id\":2},\"areaconf\":401}]}],"
                + "\"epa_activity\":[{\"id\":50,\"assessform\":{\"id\":20}}],"
                + "\"epa_actevalobj\":["
                + "{\"id\":11,\"activity\":{\"id\":50,\"assessform\":{\"id\":20}},\"indigroup\":1,\"areaentry\":["
                + "{\"areareg\":{\"id\":2},\"areaconf\":400,\"areains\":900},{\"areareg\":{\"id\":2},\"areaconf\":401,\"areains\":901}]},"
                + "{\"id\":12,\"activity\":{\"id\":50},\"indigroup\":1,\"areaentry\":["
                + "{\"areareg\":{\"id\":2},\"areaconf\":400,\"areains\":902}]}],"
                + "\"epa_objgenareains\":["
                + "{\"id\":900,\"areaconf\":400,\"entryentity\":[{\"seq\":1},{\"seq\":2},{\"seq\":3}]},"
                + "{\"id\":901,\"areaconf\":401,\"entryentity\":[{\"seq\":1,\"weight\":7}]},"
                + "{\"id\":902,\"areaconf\":400,\"entryentity\":[{\"seq\":1},{\"seq\":2}]}],"
                + "\"epa_objgenareaind\":[{\"instanceid\":900},{\"instanceid\":900},{\"instanceid\":900},{\"instanceid\":901}],"
                + "\"epa_indicatorgroup\":[{\"id\":1,\"activity\":{\"id\":50,\"assessform\":{\"id\":20}},\"indareaconfentry\":["
                + "{\"area\":{\"id\":2},\"areaconf\":400,\"areainstance\":700},{\"area\":{\"id\":2},\"areaconf\":401,\"areainstance\":701}]}],"
                + "\"epa_genareainstance\":[{\"id\":700,\"entryentity\":[{},{},{},{}]},{\"id\":701,\"entryentity\":[{\"weight\":7}]}]}");

        // one object: 100 over its three participating indicators, the leftover to the last seq;
        // the area that does not take part keeps its weight
        new ActivityEvaluationObjectApplicationService().averageIndicatorWeight(11L);
        // With numaccuracy 2, 100 / 3 rounds to 33.33. The first two entries take 33.33 each,
        // 66.66 in total, and the third takes 100 - 66.66 = 33.34, so the sum stays exactly 100.
        assertEquals("[33.33, 33.33, 33.34]/100.00", weights("epa_objgenareains", 900, "realweight"));
        assertEquals("[7]/null", weights("epa_objgenareains", 901, "weight"));

        // the group's own instances
        new IndicatorGroupApplicationService().updateIndicatorGroupAvgWeight(1L);
        // Four entries divide evenly: 100 / 4 = 25.00, with no remainder left for the last entry.
        assertEquals("[25.00, 25.00, 25.00, 25.00]/100.00", weights("epa_genareainstance", 700, "weight"));
        assertEquals("[7]/null", weights("epa_genareainstance", 701, "weight"));

        // every object of the group on its own instances, weight and realweight alike
        new IndicatorGroupApplicationService().updateObjAvgWeightByGroup(1L);
        // Object 12's instance has two entries, so each gets 50.00. The group pass writes weight
        // as well as realweight, so instance 900 now shows the same 33.33/33.34 split in weight.
        assertEquals("[50.00, 50.00]/100.00", weights("epa_objgenareains", 902, "realweight"));
        assertEquals("[33.33, 33.33, 33.34]/100.00", weights("epa_objgenareains", 900, "weight"));
        // The group passes update the existing instances in place; no epa_genareainstance row is
        // added.
        assertEquals(2, Store.query("epa_genareainstance", null).size());
    }
}
