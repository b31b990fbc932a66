// Plain stand-in of the host platform: opens forms as host.View beans holding an empty data object.
package kd.bos.mvc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** Opens the form of the parameter without plug-ins. */
    public IFormView createView(FormShowParameter parameter) {
        host.View view = new host.View(new DynamicObject(parameter.getFormId()));
        view.showParameter.setFormId(parameter.getFormId());
        return view;
    }
}
