/*
 * Checks that the default normal, sum and employee-info configurations are built from the preset
 * area-field registrations, each saved and readable by its id. It also checks that copying a
 * normal configuration stores a second one with a new id and the same rows.
 */
package kd.opmc.epa.business.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

class AssessRuleApplicationServiceTest {

    @Test
    void defaultConfigsAreBuiltFromTheAreaFieldsAndCopied() {
        // Fields 11 to 14 are in area 2, and 14 is disabled. Area 5 holds the sum fields ose and
        // ole and is registered under the name Result. Area 1 holds three employee fields. Form 40
        // carries score calc way 20 and score system 7.
        Store.seedJson("{\"epa_areafieldreg\":["
                + "{\"id\":11,\"area\":2,\"number\":\"indctrname\",\"name\":\"Name\",\"index\":1,\"enable\":\"1\",\"issyspreset\":true},"
                + "{\"id\":12,\"area\":2,\"number\":\"indctrscore\",\"name\":\"Score\",\"index\":2,\"enable\":\"1\",\"issyspreset\":true},"
                + "{\"id\":13,\"area\":2,\"number\":\"weight\",\"name\":\"Weight\",\"index\":3,\"enable\":\"1\",\"issyspreset\":true},"
                + "{\"id\":14,\"area\":2,\"number\":\"evaldesc\",\"name\":\"Desc\",\"index\":4,\"enable\":\"0\",\"issyspreset\":true},"
                + "{\"id\":21,\"area\":5,\"number\":\"ose\",\"name\":\"Total\",\"index\":1,\"enable\":\"1\",\"issyspreset\":true},"
                + "{\"id\":22,\"area\":5,\"number\":\"ole\",\"name\":\"Level\",\"index\":2,\"enable\":\"1\",\"issyspreset\":true},"
                + "{\"id\":31,\"area\":1,\"number\":\"name\",\"name\":\"Name\",\"index\":1,\"enable\":\"1\",\"issyspreset\":true},"
                + "{\"id\":32,\"area\":1,\"number\":\"joblevel\",\"name\":\"Level\",\"index\":2,\"enable\":\"1\",\"issyspreset\":true},"
                + "{\"id\":33,\"area\":1,\"number\":\"dept\",\"name\":\"Dept\",\"index\":3,\"enable\":\"1\",\"issyspreset\":true}],"
                + "\"epa_areareg\":[{\"id\":5,\"name\":\"Result\"}],"
                + "\"epa_assessform\":[{\"id\":40,\"scorecalcway\":\"20\",\"indweightctrl\":\"10\",\"scoresystem\":{\"id\":7}}]}");
        AssessRuleApplicationService service = AssessRuleApplicationService.getInstance();
        DynamicObject form = Store.get("epa_assessform", 40L);

        // weighting leaves the indicator score out and the disabled field is never taken
        Long normalId = service.getDefaultNormalConf(form, "Goals", ScoreCalcWayEnum.WEIGHT, EvalWayEnum.SCORE);
        DynamicObject normal = service.queryNormalConfigByPk(normalId);
        // Weight is expected with seq 6, not 2, so the rows of a normal configuration are not
        // numbered by position the way the employee-info rows are.
        assertEquals("[indctrname:1, weight:6]", rows(normal));
        // Both values match those seeded on form 40.
        assertEquals("20", normal.getString("scorecalcway"));
        assertEquals(7L, normal.getLong("scoresystem.id"));

        // no sum level wanted: only the score column, named after the sum area
        DynamicObject sum = service.querySumConfigByPk(service.getDefaultSumConf(false, EvalWayEnum.SCORE));
        // The custom area name comes from the name of area registration 5.
        assertEquals("Result", sum.getString("areacustname"));
        // With false passed, ole is left out and ose alone keeps seq 1.
        assertEquals("[ose:1]", rows(sum));
        // the closed job level is skipped, numbering has no gap
        DynamicObject emp = service.queryEmpInfoConfigByPk(service.getDefaultEmpInfoConf());
        assertEquals("[name:1, dept:2]", rows(emp));

        // The copy must get its own id while its rows read back exactly like the original's.
        Long copyId = service.copyNormalConfigByPk(normalId);
        assertNotEquals(normalId, copyId);
        assertEquals(rows(normal), rows(service.queryNormalConfigByPk(copyId)));
        // Only the original and the copy are in epa_normalconf, so the default sum and
        // employee-info configurations are stored elsewhere.
        assertEquals(2, Store.query("epa_normalconf", null).size());
        // The score system is read from form 40.
        assertEquals(7L, service.queryScoreSystem(40L).getLong("scoresystem.id"));
    }

    /**
     * Renders the entry rows as number:seq in collection order, so each assertion checks both the
     * order and the numbering.
     */
    private static String rows(DynamicObject conf) {
        List<String> rows = conf.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("areafield.number") + ":" + r.get("seq"))
                .collect(Collectors.toList());
        return rows.toString();
    }
}
