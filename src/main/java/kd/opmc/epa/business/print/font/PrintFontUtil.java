/*
 * Caches the 12-point normal and bold default print fonts in static fields, creating each one
 * through PrintFont on first request.
 */
package kd.opmc.epa.business.print.font;

import com.lowagie.text.Font;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PrintFontUtil {

    private static final Log LOG = LogFactory.getLog(PrintFontUtil.class);

    private static Font SIMSUN_TEXT;
    private static Font SIMSUN_TEXT_BOLD;

    /**
     * 简体中文默认正常字号字体12号
     *  @return Font
     */
    public static Font getSimsunText() {
        // Concurrent first calls can each build a font; the last assignment is the one kept.
        if (SIMSUN_TEXT == null) {
            SIMSUN_TEXT = PrintFont.createDefaultFont(Font.NORMAL, 12);
        }
        return SIMSUN_TEXT;
    }

    /**
     * 简体中文默认加粗字号字体12号
     *  @return Font
     */
    public static Font getSimsunTextBold() {
        if (SIMSUN_TEXT_BOLD == null) {
            SIMSUN_TEXT_BOLD = PrintFont.createDefaultFont(Font.BOLD, 12);
        }
        return SIMSUN_TEXT_BOLD;
    }
}
