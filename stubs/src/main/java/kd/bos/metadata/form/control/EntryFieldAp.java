// Plain stand-in of the host platform: the designer metadata of a column of an entry grid (a plain
// bean).
package kd.bos.metadata.form.control;

import java.util.Map;

public class EntryFieldAp extends FieldAp {

    private boolean hyperlink;
    private boolean freeze;

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("hyperlink", hyperlink);
        control.put("freeze", freeze);
        return control;
    }
}
