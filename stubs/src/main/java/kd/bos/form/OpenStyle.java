// Plain stand-in of the host platform: the open style of a form.
package kd.bos.form;

public class OpenStyle implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private ShowType showType;

    private StyleCss inlineStyleCss;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
