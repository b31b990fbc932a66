/*
 * Checks that customDrawArea turns an area configuration and its field permission JSON, both
 * passed as show parameters, into control metadata: a caption item followed by an entry grid whose
 * columns follow the permitted fields. Because the area is scored by combo with score adjustment
 * on, the plain evalscore column becomes the beforeadjust, adjustval, soe and soecombo columns.
 * Drawing also removes one user's saved grid layout for the record page's entry grid.
 */
package kd.opmc.epa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.entity.commonfield.Field;

class EvaluteDrawEntryEntityUtilsTest {

    /**
     * Builds one configuration row as JSON. The area field reuses the row id, so a permission's
     * areaFieldId identifies both the row and the field.
     */
    private static String row(long id, String number, String propType, String caption) {
        return "{\"id\":" + id + ",\"fieldcustname\":\"" + caption + "\",\"areafield\":{\"id\":" + id
                + ",\"number\":\"" + number + "\",\"proptype\":\"" + propType + "\"}}";
    }

    /**
     * Builds one permission entry as JSON, keyed by areaFieldId and holding the display, modify
     * and must-input flags.
     */
    private static String perm(long id, boolean display, boolean modify, boolean mustInput) {
        return "{\"areaFieldId\":" + id + ",\"fieldDisplayItem\":" + display + ",\"fieldModifyItem\":" + modify
                + ",\"fieldMustInputItem\":" + mustInput + "}";
    }

    @Test
    @SuppressWarnings("unchecked")
    void indicatorAreaGridIsDrawnWithComboAndAdjustmentColumns() {
        // the area: scored by combo ("20") with score adjustment on; finishdesc may not be changed
        // and is ignored, qualityres has no permission row, customfield1 is hidden but may be changed
        Store.seedJson("{\"epa_normalconf\":[{\"id\":60,\"areacustname\":\"KPI\",\"evalmode\":\"20\",\"isalloweval\":true,"
                + "\"reversepoints\":true,\"entryentity\":[" + row(801, "indctrname", "Text", "Name") + ","
                + row(802, "indctrscore", "Decimal", "Score") + "," + row(803, "evalscore", "Decimal", "Eval") + ","
                + row(804, "evaldesc", "TextAreaProp", "Desc") + "," + row(805, "finishdesc", "TextAreaProp", "Done") + ","
                + row(806, "qualityres", "Text", "Quality") + "," + row(807, "customfield1", "Text", "Note") + "]}],"
                + "\"bos_gridconfig\":[{\"id\":1,\"formid\":\"epa_genarearecord\",\"entrykey\":\"entryentity\",\"user\":1},"
                + "{\"id\":2,\"formid\":\"epa_genarearecord\",\"entrykey\":\"entryentity\",\"user\":9}]}");
        FormShowParameter show = new FormShowParameter();
        show.setCustomParam("areareg", 2L);
        // The configuration is passed as a Base64-serialized object rather than an id, alongside
        // areareg 2, the permission JSON and a precision of "2".
        show.setCustomParam("conf", SerializationUtils.serializeToBase64(Store.get("epa_normalconf", 60L)));
        show.setCustomParam("permcontent", "{\"areaPageInsId\":60,\"contentfieldentry\":[" + perm(801, true, false, false) + ","
                + perm(802, true, false, false) + "," + perm(803, true, true, true) + "," + perm(804, true, true, false) + ","
                + perm(805, true, false, false) + "," + perm(807, false, true, false) + "]}");
        show.setCustomParam("numaccuracy", "2");
        LoadCustomControlMetasArgs args = new LoadCustomControlMetasArgs(show);

        // finishdesc is named as ignored, so it gets no column even though its permission row
        // shows it.
        EvaluteDrawEntryEntityUtils.customDrawArea(args, new String[]{"finishdesc"});

        // Item 0 is the area caption taken from areacustname, and item 1 is the grid.
        assertEquals("KPI", args.getItems().get(0).get("caption"));
        Map<String, Object> grid = args.getItems().get(1);
        assertEquals("entryentity", grid.get("id"));
        List<Map<String, Object>> columns = (List<Map<String, Object>>) grid.get("columns");
        // The columns keep the configuration's row order, with evalscore replaced in place by the
        // four adjustment columns. finishdesc is skipped as ignored, and qualityres is dropped
        // because it has no permission row. customfield1 is kept because it may be changed,
        // although it is hidden.
        assertEquals(Arrays.asList("indctrname", "indctrscore", "beforeadjust", "adjustval", "soe", "soecombo", "evaldesc",
                "customfield1"),
                columns.stream().map(column -> column.get("key")).collect(Collectors.toList()));
        // the score shows the adjusted value and is locked; the adjustment takes its must-input
        assertEquals("new,edit,view,submit,audit", columns.get(4).get("lock"));
        // Column 3 is adjustval. It carries evalscore's must-input flag because the score column
        // itself, soe, is locked in every listed status.
        assertTrue(((Field<?>) columns.get(3).get("field")).isMustInput());
        // the user's own grid settings of the record page are cleared, another user's stay
        assertEquals(9L, Store.query("bos_gridconfig", null).get(0).getLong("user"));
        assertEquals(1, Store.query("bos_gridconfig", null).size());
    }
}
