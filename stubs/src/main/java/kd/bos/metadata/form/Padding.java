// Plain stand-in of the host platform: the padding of a control's style (a plain bean).
package kd.bos.metadata.form;

public class Padding {

    private String left;
    private String right;

    public void setLeft(String left) {
        this.left = left;
    }

    public void setRight(String right) {
        this.right = right;
    }
}
