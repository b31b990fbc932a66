/*
 * Writes a PDF through PrintFileOutputStream with the print fonts, uploads it, and checks the
 * preview link, the attachment mapping row and the stored bytes. The default font needs a
 * simsun.ttc collection under the host file folder. The test first checks that its absence raises
 * an error, then builds one from a system TrueType font.
 */
package kd.opmc.epa.business.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import host.Store;
import kd.bos.exception.KDBizException;
import kd.opmc.epa.business.print.font.PrintFont;
import kd.opmc.epa.business.print.font.PrintFontUtil;

class PrintFileOutputStreamTest {

    /** A one-font collection file made from a TrueType font of this machine. */
    private static void writeCollection(Path ttf, File ttc) throws Exception {
        ByteBuffer font = ByteBuffer.wrap(Files.readAllBytes(ttf));
        // The table count is the unsigned 16-bit value at offset 4 of the TrueType offset table.
        int tables = font.getShort(4) & 0xFFFF;
        for (int i = 0; i < tables; i++) {
            // Table records are 16 bytes each and follow the 12-byte offset table; each record's
            // table offset sits 8 bytes into it.
            int at = 12 + 16 * i + 8;
            // Every table offset moves by 16, the size of the collection header put in front of
            // the font.
            font.putInt(at, font.getInt(at) + 16);
        }
        ByteBuffer out = ByteBuffer.allocate(16 + font.capacity());
        // Collection header: tag ttcf, version 1.0, one font, whose offset table starts at byte
        // 16.
        out.put("ttcf".getBytes("US-ASCII")).putInt(0x00010000).putInt(1).putInt(16).put(font.array());
        ttc.getParentFile().mkdirs();
        Files.write(ttc.toPath(), out.array());
    }

    @Test
    void printOutputIsStoredAndItsPreviewLinkAnswered(@TempDir Path files) throws Exception {
        // Host file storage, and with it the fonts folder, is pointed at the temporary directory.
        System.setProperty("host.files", files.toString());
        Store.seedJson("{}");
        // no font file in the folder: the default font cannot be made
        assertThrows(KDBizException.class, () -> PrintFont.createDefaultFont(Font.NORMAL, 12));

        writeCollection(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"),
                files.resolve("fonts/simsun.ttc").toFile());
        PrintContext context = new PrintContext();
        // The id 77 shows up as the prefix of the stored attachment path checked below.
        context.setAppFormPkIdStr("77");
        PrintFileOutputStream out = new PrintFileOutputStream(context);
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph("Objective one", PrintFontUtil.getSimsunText()));
        document.add(new Paragraph("Objective two", PrintFontUtil.getSimsunTextBold()));
        // Closing writes the end of the PDF, so it has to come before the upload.
        document.close();

        String url = out.uploadFileAndGetPreviewUrl("report.pdf");
        assertTrue(url.startsWith("http://localhost:") && url.contains("&kd_cs_ticket="), url);
        String path = Store.query("bos_attachmentmapping", null).get(0).getString("url");
        assertTrue(path.contains("77attachments/") && path.endsWith("/report.pdf"), path);
        byte[] pdf = Files.readAllBytes(host.Files.at(path).toPath());
        assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
    }
}
