// Plain stand-in of the host platform: a text field (a plain bean).
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<TextField> {

    private int maxLength;
    private int minLength;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }
}
