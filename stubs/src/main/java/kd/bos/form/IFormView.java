// Plain stand-in of the host platform: a form on screen; host.View is the plain bean behind it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void sendFormAction(IFormView view);

    void updateView(String key);

    /** The entity of the form: the form's id. */
    default String getEntityId() {
        return getFormShowParameter().getFormId();
    }

    /** Runs an operation of the form; host.View records the operation's key. */
    kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey, kd.bos.dataentity.OperateOption option);

    /** The root of the form's controls; the stand-in's forms are designed with no controls. */
    default kd.bos.form.control.Control getRootControl() {
        return new kd.bos.form.container.FormRoot();
    }
}
