// Plain stand-in of the host platform: the parameters a list is shown with (a plain bean).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private String billFormId;
    private boolean showTitle;
    private boolean lookUp;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
