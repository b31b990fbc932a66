/*
 * Seeds the in-memory store with one activity, its assessment form, two evaluation objects, their
 * indicator-area configurations and indicator rows, and an employee-info configuration. It then
 * checks the print data that ActEvalObjPrintDomainService builds for each object.
 * queryIndicatorAreas and queryBaseInfoByObjIds both take the same array of objects, which is read
 * from the store only after seeding. Results are keyed by object id and compared as rendered
 * strings.
 */
package kd.opmc.epa.business.domain.activitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.activitymanage.entity.IndicatorPrintAreaBO;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjPrintDomainService;

class ActEvalObjPrintDomainServiceTest {

    /**
     * Renders each area as "name columnsxrows value", so a whole list compares in one assertion;
     * an area with no indicator rows prints its value as "null".
     */
    private static String areas(List<IndicatorPrintAreaBO> areas) {
        return areas.stream().map(a -> a.getAreaName() + " " + a.getAreaColumn() + "x" + a.getAreaRow() + " " + a.getIndicatorValue())
                .collect(Collectors.toList()).toString();
    }

    @Test
    void indicatorAreasAndBaseInfoArePrintedPerObject() {
        // Object 1 has two area entries: configuration 400 with instance 900, and configuration
        // 410 with instance 910. Object 2 has only configuration 400, with instance 901, and no
        // indicator row carries that instance. Superior is reached through perffilev, then
        // assignment 81, then superior 82, which is employee "Boss".
        Store.seedJson("{\"$refs\":{\"activity\":\"epa_activity\"},"
                + "\"epa_activity\":[{\"id\":60,\"assessform\":{\"id\":20}}],"
                + "\"epa_assessform\":[{\"id\":20,\"empinfoconf\":30}],"
                + "\"epa_actevalobj\":["
                + "{\"id\":1,\"activity\":60,\"employee\":{\"name\":\"Ann\"},\"perffilev\":{\"assignment\":{\"id\":81},\"company\":{\"name\":\"Co\"},\"finishdate\":\"2026-06-30\"},"
                + "\"perffile\":{\"id\":5,\"finishdate\":\"2026-12-31\"},"
                + "\"areaentry\":[{\"seq\":1,\"areareg\":{\"id\":2},\"areaconf\":400,\"areains\":900},{\"seq\":2,\"areareg\":{\"id\":3},\"areaconf\":410,\"areains\":910}]},"
                + "{\"id\":2,\"activity\":60,\"employee\":{\"name\":\"Bob\"},\"areaentry\":[{\"seq\":1,\"areareg\":{\"id\":2},\"areaconf\":400,\"areains\":901}]}],"
                + "\"epa_normalconf\":[{\"id\":400,\"areacustname\":\"KPI\",\"entryentity\":["
                + "{\"seq\":1,\"areafield\":{\"number\":\"indctrname\"},\"fieldcustname\":\"Indicator\"},"
                + "{\"seq\":2,\"areafield\":{\"number\":\"weight\"},\"fieldcustname\":\"Weight\"},"
                + "{\"seq\":3,\"areafield\":{\"number\":\"soe\"},\"fieldcustname\":\"Score\"},"
                + "{\"seq\":4,\"areafield\":{\"number\":\"target\"},\"fieldcustname\":\"Target\"}]}],"
                + "\"epa_plusminusconf\":[{\"id\":410,\"areacustname\":\"Bonus\",\"entryentity\":["
                + "{\"seq\":1,\"areafield\":{\"number\":\"indctrname\"},\"fieldcustname\":\"Item\"}]}],"
                + "\"epa_objgenareaind\":[{\"id\":1,\"instanceid\":900,\"indctrname\":\"Sales\",\"weight\":60.00},"
                + "{\"id\":2,\"instanceid\":900,\"indctrname\":\"Cost\",\"weight\":40.50}],"
                + "\"epa_objaddsubareaind\":[{\"id\":3,\"instanceid\":910,\"indctrname\":\"Award\"}],"
                + "\"epa_empinfoconf\":[{\"id\":30,\"entryentity\":["
                + "{\"seq\":4,\"isshow\":true,\"areafield\":{\"number\":\"superior\",\"name\":\"Superior\"}},"
                + "{\"seq\":0,\"isshow\":true,\"areafield\":{\"number\":\"headsculpture\",\"name\":\"Photo\"}},"
                + "{\"seq\":1,\"isshow\":true,\"areafield\":{\"number\":\"name\",\"name\":\"Name\"}},"
                + "{\"seq\":2,\"isshow\":true,\"areafield\":{\"number\":\"company\",\"name\":\"Company\"}},"
                + "{\"seq\":3,\"isshow\":false,\"areafield\":{\"number\":\"job\",\"name\":\"Job\"}},"
                + "{\"seq\":5,\"isshow\":true,\"areafield\":{\"number\":\"finishdate\",\"name\":\"Finish\"}}]}],"
                + "\"hrpi_assignment\":[{\"id\":81,\"superior\":82}],\"hrpi_employee\":[{\"id\":82,\"name\":\"Boss\"}]}");
        // Object 1 is the only one with perffilev, perffile and two area entries, so it exercises
        // the filled cases and object 2 the empty ones.
        DynamicObject[] objs = {Store.get("epa_actevalobj", 1L), Store.get("epa_actevalobj", 2L)};
        ActEvalObjPrintDomainService service = new ActEvalObjPrintDomainService();

        // evaluation fields are not printed; a field the indicator lacks prints empty; an area without indicators only its header
        Map<Long, List<IndicatorPrintAreaBO>> areas = service.queryIndicatorAreas(objs);
        // Worked example: KPI configures four fields, and dropping the Score field leaves
        // Indicator, Weight and Target, so 3 columns. The two rows with instance 900 give 2 rows.
        // Target is absent from both rows and prints empty, and the weights 60.00 and 40.50 print
        // without trailing zeros as 60 and 40.5. Bonus has one field and the single row with
        // instance 910, so 1x1.
        assertEquals("[KPI 3x2 [[Sales, 60, ], [Cost, 40.5, ]], Bonus 1x1 [[Award]]]", areas(areas.get(1L)));
        // Instance 901 matches no indicator row, so the KPI header keeps its 3 columns but has 0
        // rows and a null value.
        assertEquals("[KPI 3x0 null]", areas(areas.get(2L)));

        // shown fields in order, the photo never; missing values print as "-"; the finish date is the file version's
        Map<Long, List<Tuple<String, Object>>> info = service.queryBaseInfoByObjIds(objs);
        // Entries are ordered by seq, not by seed order. Photo (seq 0) and Job (isshow false) are
        // dropped, which leaves Name, Company, Superior (seq 4) and Finish (seq 5), each labelled
        // with its areafield name.
        assertEquals("[Name=Ann, Company=Co, Superior=Boss, Finish=2026-06-30]", info.get(1L).stream().map(t -> t.item1 + "=" + t.item2)
                .collect(Collectors.toList()).toString());
        // Bob has no perffilev, so Company, Superior and Finish have no source and fall back to
        // "-". Name still comes from the object's employee.
        assertEquals("[Name=Bob, Company=-, Superior=-, Finish=-]", info.get(2L).stream().map(t -> t.item1 + "=" + t.item2)
                .collect(Collectors.toList()).toString());
    }
}
