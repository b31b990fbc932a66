/*
 * Scheduled task for the epa_empcoordination scene that supplies only the scene, app epa and cloud
 * opmc identifiers, matching the plugin and addressing service.
 */
package kd.opmc.epa.business.coordination;

import kd.hr.hbp.business.coordination.impl.AbstractEmployeeCoordTask;

public class EpaEmployeeCoordTask extends AbstractEmployeeCoordTask {
    @Override
    public String sceneNumber() {
        return "epa_empcoordination";
    }

    @Override
    public String coordAppId() {
        return "epa";
    }

    @Override
    public String coordCloudId() {
        return "opmc";
    }
}
