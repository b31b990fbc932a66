/*
 * Moves import and export workbooks between the temporary file cache, the attachment file service
 * and local temporary files. Downloads copy a cached or stored file into a new local temp file and
 * return its path, which the caller must later remove with deleteLocalTempFile or deleteDirectory.
 * downloadRenameFile chains an attachment download with a re-save into the temp cache under a new
 * name. uploadFile pushes a local file to the attachment service under a generated path and
 * reports the identifiers needed to fetch it again.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.url.UrlService;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.FileNameUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;

import org.apache.commons.io.FileUtils;

/**
 * 文件相关公共方法
 *
 */
public class ImportFileUtil {
    private static final Log logger = LogFactory.getLog(ImportFileUtil.class);

    /**
     * 下载临时文件
     *
     * @param tempUrl 文件url
     * @return 文件位置
     * @throws IOException IO异常
     */
    public static String downloadTempFile(String tempUrl) throws IOException {
        logger.info("downloadTempFile_tempUrl=" + tempUrl);
        // Each call gets a random UUID prefix, so concurrent downloads never share a local file.
        File tempFile = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        TempFileCacheDownloadable downLoad =
                (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        URL url = new URL(tempUrl);
        String query = url.getQuery();
        // The query names the cache entry: "configKey=a&id=b" becomes {configKey=a, id=b}, and a
        // repeated name keeps its last value.
        String[] queryParams = query.split("&");
        // tempUrl的参数中含有configKey和id，代表从某个cache中获取某个文件
        Map<String, String> downloadFileParams = Maps.newHashMapWithExpectedSize(queryParams.length);
        for (String queryParam : queryParams) {
            String[] p = queryParam.split("=");
            downloadFileParams.put(p[0], p[1]);
        }
        TempFileCacheDownloadable.Content content =
                downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
        // try-with-resources closes the cache stream even when the copy fails, and in that case
        // the temp file stays on disk.
        try (InputStream in = content.getInputStream()) {
            FileUtils.copyInputStreamToFile(in, tempFile);
        }
        logger.info("downloadTempFile_tempFile=" + tempFile.getPath());
        logger.info("downloadTempFile_tempFile.size=" + tempFile.length());
        // The caller owns the returned file and must delete it.
        return tempFile.getPath();
    }

    // 从附件文件服务下载文件到本地临时文件，返回本地路径
    public static String downloadFile(String servePath) throws IOException {
        logger.info("downloadFile_tempUrl=" + servePath);
        // servePath is a path inside the attachment service, not a URL; the copy goes to a fresh
        // local temp file that the caller must delete.
        FileService service = FileServiceFactory.getAttachmentFileService();
        File tempFile = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        try (InputStream in = service.getInputStream(servePath)) {
            FileUtils.copyInputStreamToFile(in, tempFile);
        }
        logger.info("downloadFile_tempFile=" + tempFile.getPath());
        logger.info("downloadFile_tempFile.size=" + tempFile.length());
        return tempFile.getPath();
    }

    /**
     * 从文件url下载文件到本机，并以新名称存入临时文件缓存
     *
     * @param fullUrl  全路径URL
     * @param fileName 文件名称
     * @return 临时文件url
     * @throws IOException IO异常
     */
    public static String downloadRenameFile(String fullUrl, String fileName) throws IOException {
        // The attachment path is the text between "path=" and the next "&" in the URL, so another
        // parameter must follow the path parameter.
        String fileId = StringUtils.substringBetween(fullUrl, "path=", "&");
        String localPath = downloadFile(fileId);
        File temp = new File(localPath);
        TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String tempUrl = null;
        try (FileInputStream fis = new FileInputStream(temp)) {
            // Saves the file under fileName in the temp file cache with a lifetime argument of 60
            // and returns a full URL to it. The local copy is removed once the save ends or fails.
            tempUrl = tfc.saveAsFullUrl(fileName, fis, 60);
        } catch (IOException ex) {
            // IO failures while saving surface as unchecked exceptions, whereas a failed download
            // from the service or a failed delete still throws IOException.
            throw new RuntimeException(ex);
        } finally {
            deleteLocalTempFile(localPath);
        }
        return tempUrl;
    }

    /**
     * 上传文件，并返回上传后的文件id,文件服务器存放地址，文件下载url
     *
     * @param fileName  文件名
     * @param localPath 文件地址
     * @return 文件id,文件服务器存放地址，文件下载url
     * @throws Exception Exception异常
     */
    public static Map<String, String> uploadFile(String fileName, String localPath) throws Exception {
        FileItem fileItem = null;
        File file = new File(localPath);
        try (InputStream inputStream = new FileInputStream(file);
             BufferedInputStream buffInputStream = new BufferedInputStream(inputStream)) {
            fileItem = new FileItem(fileName, localPath, buffInputStream);
            // The file name is passed as both the old path and the name, so a plain name without
            // "/" always gets a generated path.
            String serverUrl = getNewFilePath(fileItem.getFileName(), fileItem.getFileName());
            serverUrl = FilePathUtil.dealPath(serverUrl, "attach");
            // Plus signs in the storage path become underscores before upload.
            if (serverUrl.contains("+")) {
                serverUrl = serverUrl.replace('+', '_');
            }
            fileItem.setPath(serverUrl);
            logger.info("uploadFile_before_serverUrl=" + serverUrl);
            FileService service = FileServiceFactory.getAttachmentFileService();
            String uploadId = service.upload(fileItem);
            String clientUrl = UrlService.getAttachmentFullUrl(uploadId);
            // The path logged before upload is the requested one; the path after upload is the
            // real path the service reports for uploadId, and the two may differ.
            serverUrl = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(uploadId);
            logger.info("uploadFile_after_serverUrl=" + serverUrl);
            // Result keys are "uploadId", "serverUrl" for the storage path and "clientUrl" for the
            // full download URL.
            Map<String, String> result = Maps.newHashMapWithExpectedSize(2);
            result.put("uploadId", uploadId);
            result.put("serverUrl", serverUrl);
            result.put("clientUrl", clientUrl);
            return result;
        } catch (Throwable ex) {
            // Any failure is logged and rethrown unchanged, and the finally block closes the file
            // item whether or not the upload succeeded.
            logger.error(ex);
            throw ex;
        } finally {
            if (fileItem != null) {
                fileItem.close();
            }
        }
    }

    // 删除本地文件
    public static void deleteLocalTempFile(String localPath) throws IOException {
        Path path = Paths.get(localPath);
        // A file that no longer exists is not an error.
        Files.deleteIfExists(path);
    }

    /**
     * A path containing "/" is kept only while path encryption is off; with encryption on, a new
     * path is always generated. For example, "report.xlsx" contains no "/", so a generated path is
     * returned in both cases.
     */
    private static String getNewFilePath(String oldPath, String fileName) {
        String selfPath = oldPath;
        boolean encrptyPath = Boolean
                .parseBoolean(String.valueOf(DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(), "isEncrptyPath")));
        if (oldPath == null || !oldPath.contains("/")) {
            selfPath = generateAttPath(fileName);
        }
        if (!encrptyPath) {
            return selfPath;
        }
        return generateAttPath(fileName);
    }


    /**
     * 生成附件路径
     *
     * @param fileName 文件名称
     */
    private static String generateAttPath(String fileName) {
        // The root is normalized to start with "/" and not end with one, so "data/" becomes
        // "/data" and the default "/" becomes an empty prefix.
        String rootPath = ConfigurationUtil.getString("attachment.rootpath", "/");
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }
        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        // A dashless random UUID is combined with the tenant code, account id and file name into
        // the stored name.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        RequestContext rc = RequestContext.get();
        return rootPath
                + FileNameUtils.getAttachmentFileName(rc.getTenantCode(), rc.getAccountId(), uuid, fileName);
    }

    /**
     * 删除一个文件夹
     *
     * @param dirct 文件夹地址
     * @throws IOException IO异常
     */
    public static void deleteDirectory(String dirct) throws IOException {
        // Deletes the tree bottom-up: files as they are visited, and each directory in
        // postVisitDirectory once its contents are gone, since Files.delete refuses a non-empty
        // directory. Any failed delete stops the walk with an IOException and leaves the rest in
        // place.
        Path path = Paths.get(dirct);
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
