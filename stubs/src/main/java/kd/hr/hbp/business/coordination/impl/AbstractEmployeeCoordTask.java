// Small working replacement of a sibling module: the scene's scheduled task. It works off the open
// pull requests of its scene: the change records of each event ("hpfs_chgrecord" rows whose
// eventid is the event) go to the scene's coordination service, named by the "hbp_coordscene" row.
package kd.hr.hbp.business.coordination.impl;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class AbstractEmployeeCoordTask extends AbstractTask {

    public abstract String sceneNumber();

    public abstract String coordAppId();

    public abstract String coordCloudId();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        HRBaseServiceHelper pulls = new HRBaseServiceHelper("hbp_coordpull");
        DynamicObject scene = new HRBaseServiceHelper("hbp_coordscene")
                .queryOne("", new QFilter[]{new QFilter("number", "=", sceneNumber())});
        if (scene == null) {
            throw new IllegalStateException("scene not registered: " + sceneNumber());
        }
        AbstractEmployeeCoordService service;
        try {
            service = (AbstractEmployeeCoordService) Class.forName(scene.getString("service")).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        QFilter open = new QFilter("scene", "=", sceneNumber()).and("status", "=", "A");
        DynamicObject[] requests = pulls.query("", new QFilter[]{open});
        int done = 0;
        for (DynamicObject request : requests) {
            DynamicObject[] records = new HRBaseServiceHelper("hpfs_chgrecord")
                    .query("", new QFilter[]{new QFilter("eventid", "=", request.getLong("eventid"))});
            service.generate(records);
            request.set("status", "C");
            pulls.saveOne(request);
            feedbackProgress(++done * 100 / requests.length, null, null);
        }
    }
}
