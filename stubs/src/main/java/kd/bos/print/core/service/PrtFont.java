// Plain stand-in of the host platform: a print font by name and file.
package kd.bos.print.core.service;

public class PrtFont {

    private String fontName;
    private String fontFileName;

    public PrtFont(String fontName, String fontFileName) {
        this.fontName = fontName;
        this.fontFileName = fontFileName;
    }

    public String getFontName() {
        return fontName;
    }

    public String getFontFileName() {
        return fontFileName;
    }
}
