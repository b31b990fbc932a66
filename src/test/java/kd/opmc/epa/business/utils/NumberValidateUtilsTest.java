/*
 * Checks NumberValidateUtils on indicator rows. On a field change, a non-numeric value is cleared
 * and a message is shown. Whole-record checks accept signed decimals for quantitative indicators
 * and reject the malformed values used here. The $meta seed supplies the field captions that the
 * row overload returns.
 */
package kd.opmc.epa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import host.Store;
import host.View;
import kd.bos.dataentity.entity.DynamicObject;

class NumberValidateUtilsTest {

    /**
     * Only these two fields are checked.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList("targetvalue", "actualvalue"));

    private static DynamicObject indicator(String evalType, String target, String actual) {
        DynamicObject row = new DynamicObject("epa_indicator");
        row.set("evaltype", evalType);
        row.set("targetvalue", target);
        row.set("actualvalue", actual);
        return row;
    }

    @Test
    void quantitativeIndicatorsTakeNumbersOnly() {
        Store.seedJson("{\"$meta\":{\"epa_indicator\":{\"properties\":{\"targetvalue\":\"Target\",\"actualvalue\":\"Actual\"}}}}");
        View view = new View(indicator("20", "12.5", "abc"));
        // Only actualvalue is checked on change; its "abc" is cleared and one message is shown.
        NumberValidateUtils.validate("actualvalue", view, FIELDS);
        assertNull(view.data.get("actualvalue"));
        assertEquals(1, view.messages.size());

        assertTrue(NumberValidateUtils.opValidate(new View(indicator("20", "-3", "0.25")), FIELDS));
        // The row with target "01" and an empty actual value fails.
        assertFalse(NumberValidateUtils.opValidate(new View(indicator("20", "01", "")), FIELDS));
        // qualitative indicators ("10") are not checked
        assertTrue(NumberValidateUtils.opValidate(new View(indicator("10", "x", "y")), FIELDS));

        // The overload that takes a row returns the captions of the failing fields: "1." fails as
        // Target while "7" passes.
        assertEquals(Collections.singleton("Target"), NumberValidateUtils.opValidate(indicator("20", "1.", "7"), FIELDS));
    }
}
