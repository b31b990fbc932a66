/*
 * Seeds two evaluation objects of activity 60, superior relations for employee 7, and two
 * assessment forms with different employee-info configurations. It checks the person fields that
 * setPerfEmployeeFiled writes into a map, whether showPersonInfoTips returns a tip for a form, and
 * how requireAssessForm resolves an object's form.
 */
package kd.opmc.epa.business.domain.activitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.opmc.epa.business.domain.activitymanage.service.PerfEmployeeFiledService;

class PerfEmployeeFiledServiceTest {

    @Test
    void personInfoOfAnObjectItsTipAndItsForm() {
        Store.seedJson("{\"epa_actevalobj\":["
                + "{\"id\":1,\"activity\":{\"id\":60},\"perffilev\":{\"joblevel\":{\"name\":\"L3\"},\"jobseq\":{\"name\":\"Tech\"},"
                + "\"employee\":{\"id\":7},\"finishdate\":\"2026-06-30\"}},"
                + "{\"id\":2,\"activity\":{\"id\":60},\"perffilev\":{\"employee\":{\"id\":8}}}],"
                + "\"hrpi_employee\":[{\"id\":81,\"name\":\"Boss\",\"empnumber\":\"B1\"},{\"id\":82,\"name\":\"Lead\",\"empnumber\":\"L1\"}],"
                + "\"hrpi_empsuprel\":[{\"id\":1,\"employee\":7,\"superior\":81},{\"id\":2,\"employee\":7,\"superior\":82}],"
                + "\"epa_activity\":[{\"id\":60,\"assessform\":{\"id\":20}}],"
                + "\"epa_assessform\":[{\"id\":20,\"empinfoconf\":30},{\"id\":21,\"empinfoconf\":31}],"
                + "\"epa_empinfoconf\":[{\"id\":30,\"entryentity\":[{\"areafield\":{\"number\":\"name\"},\"isshow\":true},"
                + "{\"areafield\":{\"number\":\"position\"},\"isshow\":false}]},"
                + "{\"id\":31,\"entryentity\":[{\"areafield\":{\"number\":\"position\"},\"isshow\":true}]}]}");
        PerfEmployeeFiledService service = new PerfEmployeeFiledService();

        // A TreeMap keeps the keys sorted so the toString output is fixed. The same map is reused
        // for the second object, and every key is overwritten.
        Map<String, Object> fields = new TreeMap<>();
        service.setPerfEmployeeFiled(Store.get("epa_actevalobj", 1L), fields);
        // Employee 7 has two superior relations, 81 and 82. Each prints as its name followed by
        // its number in full-width parentheses, and the two are joined with ";".
        assertEquals("{finishdate=2026-06-30, joblevel=L3, jobseq=Tech, superior=Boss（B1）;Lead（L1）}", fields.toString());
        // no superior and no finish date show a hyphen
        service.setPerfEmployeeFiled(Store.get("epa_actevalobj", 2L), fields);
        // Object 2's perffilev has no joblevel or jobseq, so those keys are set to null, while
        // superior and finishdate get the hyphen.
        assertEquals("{finishdate=-, joblevel=null, jobseq=null, superior=-}", fields.toString());

        // the tip shows only when a field besides photo, name and number is shown
        assertNull(service.showPersonInfoTips(Store.get("epa_assessform", 20L)));
        assertNotNull(service.showPersonInfoTips(Store.get("epa_assessform", 21L)));

        // Object 1 leads to activity 60 and then form 20. An unseeded id returns null rather than
        // throwing.
        assertEquals(20L, service.requireAssessForm(1L).getLong("id"));
        assertNull(service.requireAssessForm(99L));
    }
}
