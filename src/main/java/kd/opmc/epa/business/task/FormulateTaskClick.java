/*
 * Handles a click on a background task entry. A finished task is cleared and a notice is shown. If
 * the launching page has been closed, only a message is shown. Otherwise a modal epa_taskprogress
 * form opens on the launching page, carrying the job information and task id it needs, and the
 * opened page id is recorded.
 */
package kd.opmc.epa.business.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 点击后台任务时打开进度页面
 */
public class FormulateTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        IFormView parentView = getParentView();
        // The ended check comes first, so a finished task is cleared even when its launching page
        // is gone.
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
            getMainView().showMessage(
                    ResManager.loadKDString("任务已结束。", "FormulateTaskClick_0", "opmc-epa-business")
            );
        } else if (parentView == null) {
            getMainView().showMessage(
                    ResManager.loadKDString("启动任务的页面已经关闭，不支持再打开进度界面。", "FormulateTaskClick_1", "opmc-epa-business")
            );
        } else {
            showProgressForm(parentView);
        }
    }

    private void showProgressForm(IFormView view) {
        // If a progress form is already open, no second one is created.
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (!StringUtils.isBlank(getJobFormInfo().getCaption())) {
            showParameter.setCaption(getJobFormInfo().getCaption());
        }
        // The progress page receives the job's app id, the whole job form info serialized as JSON,
        // and the task id as custom parameters.
        showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", getTaskId());
        showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        // The form is shown on the parent view, and that view's pending actions are then sent
        // through the main view.
        getMainView().sendFormAction(view);
        setProgressPageId(showParameter.getPageId());
    }
}
