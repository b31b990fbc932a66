/*
 * Event subscription plugin for the epa_empcoordination scene. It passes each incoming business
 * event's id to the inherited triggerPullAndGenerate. It also supplies the pull job number plus
 * the scene, app and cloud identifiers the base class needs.
 */
package kd.opmc.epa.business.coordination;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.hr.hbp.business.coordination.impl.AbstractEmployeeCoordSubService;

/**
 * <p>组织绩效员工任职协同订阅插件类<br/>
 */
public class EpaEmployeeCoordEventServicePlugin extends AbstractEmployeeCoordSubService implements IEventServicePlugin {
    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        // 触发拉取和生成
        triggerPullAndGenerate(kdBizEvent.getEventId());
        // The event result is always null; all work happens inside triggerPullAndGenerate.
        return null;
    }

    /**
     * 拉取校验单服务名称
     *
     * @return 服务名称
     */
    @Override
    protected String pullJobNumber() {
        return "epa_EpaEmployeeCoordTask_SKDJ_S";
    }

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
