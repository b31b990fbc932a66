// Small working replacement of a sibling module: hears an employee-change event and records a pull
// request ("hbp_coordpull" row) for the scene's coordination task to work off.
package kd.hr.hbp.business.coordination.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class AbstractEmployeeCoordSubService {

    protected abstract String pullJobNumber();

    public abstract String sceneNumber();

    public abstract String coordAppId();

    public abstract String coordCloudId();

    protected void triggerPullAndGenerate(long eventId) {
        HRBaseServiceHelper pulls = new HRBaseServiceHelper("hbp_coordpull");
        DynamicObject pull = pulls.generateEmptyDynamicObject();
        pull.set("scene", sceneNumber());
        pull.set("job", pullJobNumber());
        pull.set("app", coordAppId());
        pull.set("cloud", coordCloudId());
        pull.set("eventid", eventId);
        pull.set("status", "A");
        pulls.saveOne(pull);
    }
}
