/*
 * Drives FormulateTaskClick on a running and a completed scheduler task and checks what the parent
 * and main views were asked to show.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Store;
import host.View;
import kd.bos.form.FormShowParameter;
import kd.bos.schedule.form.event.ClickEventArgs;

class FormulateTaskClickTest {

    @Test
    void clickOpensTheProgressPageOnceAndTellsOfAnEndedTask() {
        Store.seedJson("{\"sch_task\":[{\"id\":31,\"status\":\"RUNNING\"},{\"id\":32,\"status\":\"COMPLETED\"}]}");
        View main = new View(null);
        View parent = new View(null);
        FormulateTaskClick click = new FormulateTaskClick();
        click.setMainView(main);
        click.setParentView(parent);
        click.setTaskId("31");
        click.click(new ClickEventArgs());
        // The second click on the same running task opens no second page.
        click.click(new ClickEventArgs());

        assertEquals(1, parent.shownForms.size());
        FormShowParameter page = parent.shownForms.get(0);
        assertEquals("epa_taskprogress", page.getFormId());
        // The task id reaches the progress page as the sch_taskid custom param.
        assertEquals("31", page.getCustomParams().get("sch_taskid"));

        click.setTaskId("32");
        click.click(new ClickEventArgs());
        // The completed task gives a message on the main view instead.
        assertEquals(1, main.messages.size());
    }
}
