/*
 * Checks how the indicator-type picker is prepared from a view and its parents. The picker always
 * receives the rights app id and the entity pbs_indicatortype. The admin org of the performance
 * file two views up is added only when the middle view was opened from a platform task.
 */
package kd.opmc.epa.business.domain.indicatortype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import host.View;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.opmc.epa.business.domain.indicatortype.service.IndicatorTypeDomainService;

class IndicatorTypeDomainServiceTest {

    @Test
    void pickerIsFilteredByAppAndByTheFileOrgOfAPlatformTask() {
        DynamicObject perfFile = new DynamicObject("pmd_perffile");
        DynamicObject org = new DynamicObject("haos_adminorg");
        org.set("id", 88L);
        perfFile.set("affiliateadminorg", org);
        // The chain runs from form to task to file. The file view holds a performance file whose
        // admin org is 88, and the org is expected back as the string 88.
        View file = new View(perfFile);
        View task = new View(null);
        task.parent = file;
        // The flag is the string true and is set on the task view, not on the form.
        task.showParameter.getCustomParams().put("isFromPlatformTask", "true");
        View form = new View(null);
        form.parent = task;
        form.showParameter.setCheckRightAppId("epa");

        BeforeF7SelectEvent event = new BeforeF7SelectEvent(new FormShowParameter());
        new IndicatorTypeDomainService().beforeIndicatorTypeSelected(event, form);
        Map<String, Object> params = event.getFormShowParameter().getCustomParams();
        assertEquals("epa", params.get("authorizedAppId"));
        assertEquals("pbs_indicatortype", params.get("authorizedEntityNumber"));
        assertEquals("88", params.get("authorizedPerfFileOrg"));

        // not from a platform task: no file org is passed on
        BeforeF7SelectEvent plain = new BeforeF7SelectEvent(new FormShowParameter());
        // Neither view carries the flag, so no file org is passed and the flag itself is not
        // copied onto the picker.
        View alone = new View(null);
        alone.parent = new View(null);
        new IndicatorTypeDomainService().beforeIndicatorTypeSelected(plain, alone);
        assertFalse(plain.getFormShowParameter().getCustomParams().containsKey("authorizedPerfFileOrg"));
        assertNull(plain.getFormShowParameter().getCustomParams().get("isFromPlatformTask"));
    }
}
