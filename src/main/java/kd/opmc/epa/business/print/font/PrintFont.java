/*
 * Builds com.lowagie iText fonts for printing from the font service's default font. loadFont goes
 * straight to loadDefaultFont when the font matches the default by name. Otherwise it looks for
 * the file on disk, downloads it if absent, and falls back to loadDefaultFont when nothing was
 * created. Both loaders always read simsun.ttc from the font directory, face 0, with Identity-H
 * encoding and embedding. They delete the file when iText reports an IO error, so a later call
 * copies or downloads it again.
 */
package kd.opmc.epa.business.print.font;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.service.PrtFont;
import kd.bos.print.service.provider.FontServiceProvider;

public class PrintFont {


    private static final Log LOG = LogFactory.getLog(PrintFont.class);

    /**
     * Shared by all calls; it supplies the default font, the font directory and font downloads.
     */
    private static final FontServiceProvider FONT_SERVICE_PROVIDER = new FontServiceProvider();


    /**
     * fontStyle takes iText styles such as Font.NORMAL or Font.BOLD. Since the default font is
     * always passed in, loadFont always takes its first branch here.
     */
    public static Font createDefaultFont(int fontStyle, int fontSize) {


        PrtFont prtFont = FONT_SERVICE_PROVIDER.getDefaultFont();

        BaseFont font = loadFont(prtFont);
        return new Font(font, fontSize, fontStyle);

    }

    private static BaseFont loadFont(PrtFont prtFont) {

        PrtFont prtFontDefault = FONT_SERVICE_PROVIDER.getDefaultFont();
        String name = prtFont.getFontName();
        BaseFont baseFont = null;
        //默认字体
        if (StringUtils.equals(prtFontDefault.getFontName(), name)) {
            return loadDefaultFont();
        }

        //其他字体
        String fileName = prtFont.getFontFileName();
        LOG.info("字体名称：{}", fileName);
        // The requested file name is only logged; the path below always points at simsun.ttc,
        // whatever font was asked for.
        fileName ="simsun.ttc";
        String fileFullName = FONT_SERVICE_PROVIDER.getFontFilesDir() + File.separator + fileName;
        LOG.info("字体全路径fullFontPath：{}", fileFullName);
        File fontFile = new File(fileFullName);
        boolean fontExist = fontFile.exists();
        if (!fontExist) {
            // Only the downloaded file's existence is checked; createFont below still reads
            // fileFullName.
            fontFile = FONT_SERVICE_PROVIDER.downloadFont(prtFont);
            fontExist = fontFile.exists();
        }
        if (fontExist) {
            try {
                // ",0" selects the first face of the TrueType collection, and IDENTITY_H with
                // embedding set to true embeds the font in the PDF.
                baseFont = BaseFont.createFont(fileFullName + ",0", BaseFont.IDENTITY_H, true);
            } catch (DocumentException | IOException e) {
                LOG.error("创建字体失败:", e);
                // Only IO errors remove the file, so the next call finds it missing and downloads
                // it again; a DocumentException leaves the file in place.
                if (e instanceof IOException) {
                    if (fontFile.exists()) {
                        boolean delete = fontFile.delete();
                        if (!delete) {
                            LOG.info("异常字体删除失败：{}", fontFile.getAbsolutePath());
                        }
                    }
                }
                throw new KDBizException(e, BosErrorCode.systemError);
            }

        }
        // baseFont is still null only when the file is missing even after the download attempt.
        if (baseFont != null) {
            return baseFont;
        }

        //加载默认字体
        return loadDefaultFont();
    }


    /**
     * On first use, copies simsun.ttc from the classpath into the font directory, then creates the
     * BaseFont from that disk copy.
     */
    private static synchronized BaseFont loadDefaultFont() {
        BaseFont font = null;
        PrtFont prtFont = FONT_SERVICE_PROVIDER.getDefaultFont();
        String fileName = prtFont.getFontFileName();
        LOG.info("字体名称：{}", fileName);
        //默认使用 simsun.ttc
        fileName ="simsun.ttc";
        String fullFontPath = FONT_SERVICE_PROVIDER.getFontFilesDir() + File.separator + fileName;
        LOG.info("字体全路径fullFontPath：{}", fullFontPath);
        File fontFile = new File(fullFontPath);
        try {
            //判断本地是否有该字体文件
            if (!fontFile.exists()) {
                try {
                    //获取jar中的字体文件，这里有个默认字体 simsun.ttc
                    try (InputStream inputStream = PrintFont.class.getClassLoader().getResourceAsStream(fileName)) {
                        // If the file cannot be created or the resource is absent, only an error
                        // is logged, and createFont below still runs on the disk path.
                        boolean success = fontFile.createNewFile();
                        if (success && inputStream != null) {
                            //将jar中的默认字体拷贝到字体文件存放文件夹
                            try (FileOutputStream fileOutputStream = new FileOutputStream(fontFile)) {
                                // Copies in 1 KB chunks, writing only the count that read reports
                                // for each pass.
                                byte[] bytes = new byte[1024];
                                int index = 0;
                                while ((index = inputStream.read(bytes)) != -1) {
                                    fileOutputStream.write(bytes, 0, index);
                                    fileOutputStream.flush();
                                }
                            }
                        } else {
                            LOG.error("打印：从磁盘加载字体加载失败，磁盘目录: {}", fontFile.getPath());
                        }
                    }
                } catch (Exception e) {
                    LOG.error(e);
                    // This KDBizException passes the outer handler untouched, because that handler
                    // catches only DocumentException and IOException.
                    throw new KDBizException(e, BosErrorCode.systemError);
                }
            }
            font = BaseFont.createFont(fullFontPath + ",0", BaseFont.IDENTITY_H, true);
        } catch (DocumentException | IOException e) {
            LOG.error("打印：从磁盘加载字体加载失败，磁盘目录: {}", e.getMessage());
            LOG.error(e);
            if (e instanceof IOException) {
                if (fontFile.exists()) {
                    boolean delete = fontFile.delete();
                    if (!delete) {
                        LOG.info("异常字体删除失败：{}", fontFile.getAbsolutePath());
                    }
                }
            }
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        return font;
    }
}
