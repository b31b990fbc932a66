// Plain stand-in of the host platform: print fonts live in host.files/fonts; the default font's
// file name comes from the system property "host.font" (default simsun.ttc).
package kd.bos.print.service.provider;

import java.io.File;

import kd.bos.print.core.service.PrtFont;

public class FontServiceProvider {

    public PrtFont getDefaultFont() {
        return new PrtFont("default", System.getProperty("host.font", "simsun.ttc"));
    }

    public String getFontFilesDir() {
        File dir = new File(host.Files.root(), "fonts");
        dir.mkdirs();
        return dir.getPath();
    }

    /** Fonts cannot be fetched here: answers where the font would be. */
    public File downloadFont(PrtFont font) {
        return new File(getFontFilesDir(), font.getFontFileName());
    }
}
