/*
 * Buffers print output in memory and, once the running byte count from array writes passes 100 MB,
 * copies the buffer to a local file and keeps writing there. After writing,
 * uploadFileAndGetPreviewUrl sends the in-memory bytes to the attachment file service and records
 * the bill mapping. It then resolves a preview URL through an HTTP request and appends the
 * session's CSRF token. genFilePath supplies the prefix of the uploaded path; the spill file is a
 * temporary local file. The upload reads the memory buffer, or the spill file once output has
 * moved to disk.
 */
package kd.opmc.epa.business.print;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.SessionManager;
import kd.bos.svc.util.FileServerUtil;
import kd.bos.url.UrlService;

import net.sf.json.JSONObject;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class PrintFileOutputStream extends OutputStream {


    /**
     * Running total of bytes passed to the two array write methods; single-byte writes are not
     * counted.
     */
    private long length;

    /**
     * In-memory buffer; it is closed and set to null once output moves to disk, so getByteOs then
     * returns null.
     */
    private ByteArrayOutputStream byteArrayOutputStream;

    /**
     * Stays null until the memory limit is crossed.
     */
    private FileOutputStream fileOutputStream;

    /**
     * Receives every write; it starts as the memory buffer and is replaced by the file stream when
     * the limit is crossed.
     */
    private OutputStream outputStream;

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; the switch happens only when the running total goes
     * strictly above this.
     */
    private static final long MAX_MEM_SIZE = 100 * 1024 * 1024;


    /**
     * Computed at construction; replaced by a temporary file location when output moves to disk.
     */
    private String filePath;

    /**
     * Supplies the form pk id that goes into the uploaded file path.
     */
    private PrintContext printContext;


    private static final Log LOG = LogFactory.getLog(PrintFileOutputStream.class);


    public PrintFileOutputStream(PrintContext printContext){
        this.printContext = printContext;
        this.filePath = genFilePath();
        this.byteArrayOutputStream = new ByteArrayOutputStream();
        this.outputStream = this.byteArrayOutputStream;
    }

    public ByteArrayOutputStream getByteOs() {
        return byteArrayOutputStream;
    }

    public FileOutputStream getFileOs() {
        return fileOutputStream;
    }

    public OutputStream getCurrentOs() {
        return outputStream;
    }

    @Override
    public void write(int b) throws IOException {
        // Skips beforeWrite, so this byte neither adds to length nor can trigger the move to disk.
        outputStream.write(b);
    }

    @Override
    public void write(byte b[]) throws IOException {
        // Counting comes first, so a write that crosses the limit already lands in the file stream
        // after the buffered bytes have been copied there.
        beforeWrite(b.length);
        outputStream.write(b);
    }

    @Override
    public void write(byte b[], int off, int len) throws IOException {
        beforeWrite(len);
        outputStream.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        outputStream.flush();
    }

    @Override
    public void close(){
        // Closes every stream still referenced; after the switch the file stream is reached
        // through two fields, and any IOException is rethrown unchecked.
        try {
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public PrintContext getPrintContext() {
        return printContext;
    }

    public void setPrintContext(PrintContext printContext) {
        this.printContext = printContext;
    }

    // 累计写入长度，超过内存上限后切换为磁盘流
    private void beforeWrite(int writeLength) throws IOException {
        // Example: with 99 MB (103,809,024 bytes) counted, a 2 MB write brings length to
        // 105,906,176, which is above 104,857,600. The 99 MB are then copied to the file and the 2
        // MB follow there.
        length += writeLength;
        // Once outputStream is the file stream this check fails, so the switch happens at most
        // once while length keeps growing.
        if (outputStream instanceof ByteArrayOutputStream) {
            if (length > MAX_MEM_SIZE) {
                LOG.info("文件超过{} byte,改用磁盘流", MAX_MEM_SIZE);
                filePath = File.createTempFile("print", ".tmp").getAbsolutePath();
                fileOutputStream = new FileOutputStream(filePath);
                // The buffered bytes are written first so the file keeps the output order.
                fileOutputStream.write(byteArrayOutputStream.toByteArray());
                outputStream = fileOutputStream;
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                    byteArrayOutputStream = null;
                }
            }

        }
    }


    /**
     * fileId becomes the file name in the stored path. Any failure in upload, mapping, preview
     * lookup or token retrieval is logged and rethrown as KDBizException.
     */
    public String uploadFileAndGetPreviewUrl(String fileId) {
        try {
            this.outputStream.flush();
            String filePath;
            try (InputStream inputStream = this.outputStream instanceof ByteArrayOutputStream
                    ? new ByteArrayInputStream(((ByteArrayOutputStream) this.outputStream).toByteArray())
                    : new FileInputStream(this.filePath)) {
                filePath = this.saveInputStream2FileServer(fileId, inputStream);
            } finally {
                if (!(this.outputStream instanceof ByteArrayOutputStream)) {
                    new File(this.filePath).delete();
                }
            }
            // 记录附件与单据的映射关系
            this.writeFileBillMapping(filePath);
            // 获取文件的预览地址
            String attachmentPreviewUrl = getPreviewUrl(filePath);

            // The token is read from the current request's global session, so this needs an active
            // session.
            String csrfTokenValue = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
            LOG.info("file upload path :{}, file preview url:{}", filePath, attachmentPreviewUrl);
            // The token is joined to the preview URL with & directly, e.g. a URL ending in ?id=1
            // becomes ?id=1&kd_cs_ticket=token.
            return attachmentPreviewUrl + "&kd_cs_ticket=" + csrfTokenValue;
        } catch (Exception exception) {
            LOG.error("upload file or get preview url fail ! msg:", exception);
            throw new KDBizException(exception, BosErrorCode.systemError);
        }
    }

    /**
     * 写入单据与附件的映射记录
     *
     * @param attachmentPreviewUrl
     */
    private void writeFileBillMapping(String attachmentPreviewUrl) {
        // It receives the uploaded file path, not a preview URL, and stores it as the download URL
        // of one AttachmentEdit record for app epa, entity epa_printpreview. The mapping is
        // written synchronously.
        List<AttachmentInfo> infos = new ArrayList<>(10);
        AttachmentInfo attachmentInfo = new AttachmentInfo();
        attachmentInfo.setAppId("epa");
        attachmentInfo.setEntityNum("epa_printpreview");
        attachmentInfo.setDownloadUrl(attachmentPreviewUrl);
        attachmentInfo.setFieldType(FieldType.AttachmentEdit);
        infos.add(attachmentInfo);
        BillFileMappingWriter.syncWriteFileBillMapping(infos);
    }


    /**
     * 获取文件的预览地址
     *
     * @param filePath
     * @return String
     */
    private String getPreviewUrl(String filePath) {
        // 通过文件路径获取附件服务URL
        String retPath = UrlService.getAttachmentPreviewUrl(filePath);
        // If the attachment service answers with a PDF, the service URL itself is the preview.
        // Otherwise the body is parsed as JSON and its url field is returned; a null response
        // falls back to the service URL.
        try {
            // 发送GET请求
            HttpResponse response = sendGetRequest(retPath);
            if (response == null) {
                LOG.error("send request err");
                return retPath;
            }
            // 解析Content-Type
            String contentType = response.getFirstHeader("Content-Type").getValue();
            // startsWith also accepts a header carrying parameters after the media type, such as a
            // charset.
            if (contentType.startsWith("application/pdf")) {
                return retPath;
            }
            // 从HTTP响应中获得HttpEntity内容
            String result = EntityUtils.toString(response.getEntity(), "utf-8");
            // 结果是json格式，解析获取url
            retPath = JSONObject.fromObject(result).getString("url");

            LOG.info("get file real preview url. url:{}", retPath);
            return retPath;
        } catch (IOException exception) {
            LOG.error("get file preview url err . file path:{}, e:{}", retPath, exception);
            throw new KDBizException(exception, BosErrorCode.systemError);
        }
    }

    /**
     * 发送GET请求
     *
     * @param url
     * @return HttpResponse
     */
    private HttpResponse sendGetRequest(String url){
        // A new client is built per call, and the URL is passed through EncreptSessionUtils before
        // the request while logs show the unencrypted one. Any execution failure becomes
        // KDBizException.
        // 对url进行会话加密
        String sessionUrl = EncreptSessionUtils.encryptHttpUrlSession(url);
        HttpGet httpGet = new HttpGet(sessionUrl);
        HttpResponse response = null;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            response = httpClient.execute(httpGet);
            Header contentTypeHeader = response.getFirstHeader("Content-Type");
            if (response.getEntity() != null && (contentTypeHeader == null || !contentTypeHeader.getValue().startsWith("application/pdf"))) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
        } catch (Exception e) {
            LOG.error("send preview request err. url:{}, e:{}", url, e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        return response;
    }

    /**
     * 将流上传到文件服务器
     *
     * @param fileFullName
     * @param inputStream
     * @return 文件路径
     */
    public String saveInputStream2FileServer(String fileFullName, InputStream inputStream) {
        // Builds genFilePath + form pk id + attachments/ + random UUID + / + file name, e.g.
        // /tenant/account/yyyyMM/<pk>attachments/<uuid>/report.pdf. Callers use the path returned
        // by upload, not this built string.
        StringBuilder sb = new StringBuilder(this.genFilePath());
        sb.append(this.printContext.getAppFormPkIdStr()).append("attachments/").append(UUID.randomUUID()).append("/");
        FileItemExt fileItem = FileServerUtil.createFileItem(fileFullName, sb.append(fileFullName).toString(), inputStream, FileSource.PRINT_TPL);
        fileItem.setAppId("epa");
        fileItem.setCreateNewFileWhenExists(true);
        return FileServiceFactory.getAttachmentFileService().upload(fileItem);
    }


    /**
     * Uses the default time zone for the yyyyMM part and creates a request context if none exists.
     * The result always starts and ends with '/', as in /tenant/account/yyyyMM/.
     */
    public String genFilePath() {
        Calendar cale = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMM");
        String dateStr = simpleDateFormat.format(cale.getTime());
        RequestContext rc = RequestContext.getOrCreate();

        String baseDir = "/%s/%s/%s/";
        baseDir = String.format(baseDir, rc.getTenantId(), rc.getAccountId(), dateStr);
        return baseDir;
    }
}
