// Plain stand-in of the host platform: a multi-language text field (a plain bean).
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends TextField {

    private boolean mutiLine;

    public void setMutiLine(boolean mutiLine) {
        this.mutiLine = mutiLine;
    }
}
