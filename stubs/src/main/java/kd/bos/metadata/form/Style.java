// Plain stand-in of the host platform: the style of a control (a plain bean).
package kd.bos.metadata.form;

public class Style {

    private Padding padding;

    public void setPadding(Padding padding) {
        this.padding = padding;
    }
}
