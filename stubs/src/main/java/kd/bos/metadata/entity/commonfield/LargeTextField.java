// Plain stand-in of the host platform: a large text field (a plain bean).
package kd.bos.metadata.entity.commonfield;

public class LargeTextField extends TextField {

    private String editingMode;

    public void setEditingMode(String editingMode) {
        this.editingMode = editingMode;
    }
}
