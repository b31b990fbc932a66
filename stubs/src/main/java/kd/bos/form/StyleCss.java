// Plain stand-in of the host platform: the inline size of a shown form (a plain bean).
package kd.bos.form;

public class StyleCss implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String height;
    private String width;

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
