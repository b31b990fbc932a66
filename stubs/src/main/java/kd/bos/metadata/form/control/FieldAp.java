// Plain stand-in of the host platform: the designer metadata of a field control and its field (a
// plain bean).
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {

    private Field<?> field;
    private boolean fireUpdEvt;
    private boolean noDisplayScaleZero;
    private boolean fullLine;
    private int fieldStyle;
    private String textAlign;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public boolean isNoDisplayScaleZero() {
        return noDisplayScaleZero;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public void setFullLine(boolean fullLine) {
        this.fullLine = fullLine;
    }

    public void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("field", field);
        control.put("fireUpdEvt", fireUpdEvt);
        control.put("noDisplayScaleZero", noDisplayScaleZero);
        control.put("fullLine", fullLine);
        control.put("fieldStyle", fieldStyle);
        control.put("textAlign", textAlign);
        return control;
    }
}
