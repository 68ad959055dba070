/*
 * Collects print output in memory and moves it to a local file once the counted size passes 100
 * MiB. It can also push the in-memory bytes to the attachment file server and resolve a preview
 * URL. The array write methods go through beforeWrite, which counts bytes and, on the first
 * overflow, copies the buffer into a FileOutputStream at filePath and makes that the current
 * stream. Paths are built from the current request's tenant, account and year-month.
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

/**
 * 根据文件大小动态选择流
 * 小于某阈值就用 ByteOs
 * 大于某阈值就用 FileOs
 */
public class PrintFileOutputStream extends OutputStream {

    /**
     * 总流大小
     */
    private long length;

    /**
     * 内存输出流
     */
    private ByteArrayOutputStream byteOs;

    /**
     * 文件输出流
     */
    private FileOutputStream fileOs;

    /**
     * 当前流状态
     */
    private OutputStream currentOs;

    /**
     * 最大BA输出流大小 100MB
     */
    private static final long MAX_MEM_SIZE = 100 * 1024 * 1024;

    /**
     * 磁盘流文件路径
     */
    private String filePath;

    /**
     * Supplies the app form key that saveInputStream2FileServer puts into the upload path;
     * setPrintContext can replace it.
     */
    private PrintContext printContext;

    private static final Log LOG = LogFactory.getLog(PrintFileOutputStream.class);

    /**
     * Output starts in memory mode, and filePath is fixed here, so the disk file used after an
     * overflow lies in a folder named by the tenant, account and month current at construction.
     */
    public PrintFileOutputStream(PrintContext printContext) {
        this.printContext = printContext;
        filePath = genFilePath() + UUID.randomUUID();
        byteOs = new ByteArrayOutputStream();
        currentOs = byteOs;
    }

    public ByteArrayOutputStream getByteOs() {
        return byteOs;
    }

    public FileOutputStream getFileOs() {
        return fileOs;
    }

    public OutputStream getCurrentOs() {
        return currentOs;
    }

    /**
     * Writes straight to the current stream without beforeWrite, so these bytes are not added to
     * length and never trigger the switch to disk.
     */
    @Override
    public void write(int b) throws IOException {
        //无法有效判断流的大小
        currentOs.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        beforeWrite(b);
        currentOs.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        length += len - b.length;
        beforeWrite(b);
        currentOs.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        currentOs.flush();
    }

    @Override
    public void close() {
        // Closes both backing streams and then currentOs, which is always one of them; any
        // IOException is rethrown unchecked.
        try {
            if (byteOs != null) {
                byteOs.close();
            }
            if (fileOs != null) {
                fileOs.close();
            }
            if (currentOs != null) {
                currentOs.close();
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

    /**
     * 流转换
     * 流大于最大BA流的阈值后，就开辟文件流
     */
    private void beforeWrite(byte[] b) throws IOException {
        // Worked case: with 99 MiB buffered, a 2 MiB array makes length 101 MiB, which is over
        // 104,857,600, so the 99 MiB in memory is copied to the new file and the caller then
        // writes the 2 MiB there. The check fires only while currentOs is still the byte buffer,
        // so the switch happens once, and afterwards byteOs is null.
        length += b.length;
        //无法有效判断流的大小
        if ((currentOs instanceof ByteArrayOutputStream) && length > MAX_MEM_SIZE) {
            LOG.info("文件超过{} byte,改用磁盘流", MAX_MEM_SIZE);
            //开辟文件流，并改变当前的流状态
            new File(filePath).getParentFile().mkdirs();
            fileOs = new FileOutputStream(filePath);
            //内存流写入磁盘流
            fileOs.write(byteOs.toByteArray());
            //改变当前的流状态
            currentOs = fileOs;
            //释放资源
            if (byteOs != null) {
                byteOs.close();
                byteOs = null;
            }
        }
    }

    /**
     * 上传文件到文件服务器，并返回预览地址
     */
    public String uploadFileAndGetPreviewUrl(String saveFileName) {
        try {
            // The upload reads the bytes held by the in-memory buffer, or the disk file after a
            // switch. Any exception from the upload, the mapping, the URL lookup or the token
            // read is logged, and the method returns null.
            String filePath;
            try (InputStream in = currentOs instanceof ByteArrayOutputStream
                    ? new ByteArrayInputStream(((ByteArrayOutputStream) currentOs).toByteArray())
                    : new FileInputStream(this.filePath)) {
                filePath = saveInputStream2FileServer(saveFileName, in);
            }
            // 写入文件和单据间的映射关系
            writeFileBillMapping(filePath);
            String attachmentPreviewUrl = getPreviewUrl(filePath);

            String csrfTokenValue = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
            LOG.info("file upload path :{}, file preview url:{}", filePath, attachmentPreviewUrl);
            // The CSRF token of the current global session is appended as kd_cs_ticket after '&',
            // so the preview URL is treated as already carrying a query string.
            return attachmentPreviewUrl + String.format("&kd_cs_ticket=%s",csrfTokenValue);
        } catch (Exception e) {
            LOG.error("upload file or get preview url fail ! msg:", e);
        }
        return null;
    }

    /**
     * Registers the uploaded file path as the download URL of an AttachmentEdit attachment on
     * entity epa_printpreview of app epa, and writes the mapping synchronously.
     */
    private void writeFileBillMapping(String attachmentPreviewUrl) {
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
     * The platform preview URL either serves the PDF itself or returns JSON that names the real
     * URL, and a GET tells the two apart by Content-Type. A missing response or an IOException
     * falls back to the unresolved URL.
     */
    private String getPreviewUrl(String filePath) {
        String retPath = UrlService.getAttachmentPreviewUrl(filePath);
        try {
            HttpResponse response = sendGetRequest(retPath);
            if (response == null) {
                LOG.error("send request err");
                return retPath;
            }
            Header contentTypeHeader = response.getFirstHeader("Content-Type");
            String contentType = contentTypeHeader.getValue();
            if (contentType.startsWith("application/pdf")) {
                // 说明url为直接的文件预览地址
                return retPath;
            } else {
                String result = EntityUtils.toString(response.getEntity(), "utf-8");
                // 这时候是json，解析
                net.sf.json.JSONObject json = JSONObject.fromObject(result);
                retPath = json.getString("url");
                LOG.info("get file real preview url. url:{}", retPath);
                return retPath;
            }
        } catch (IOException exception) {
            LOG.error("get file preview url err . file path:{}, e:{}", retPath, exception);
            return retPath;
        }
    }


    /**
     * The session is encrypted into the URL before the GET. Any failure is logged and null is
     * returned, which getPreviewUrl treats as a reason to fall back.
     */
    private HttpResponse sendGetRequest(String url) {
        String sessionUrl = EncreptSessionUtils.encryptHttpUrlSession(url);
        HttpGet httpGet = new HttpGet(sessionUrl);
        HttpResponse response = null;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            response = httpClient.execute(httpGet);
            // The JSON answer is read after the client is closed, so it is buffered here; a PDF
            // answer is not read at all.
            Header contentTypeHeader = response.getFirstHeader("Content-Type");
            if (response.getEntity() != null && (contentTypeHeader == null
                    || !contentTypeHeader.getValue().startsWith("application/pdf"))) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
        } catch (Exception e) {
            response = null;
            LOG.error("send preview request err. url:{}, e:{}", url, e);
        }
        return response;
    }

    /**
     * 保存输入流到文件服务器
     *
     * @param fileFullName 文件名称
     * @param inputStream  输入流
     * @return 文件在文件服务器路径
     */
    public String saveInputStream2FileServer(String fileFullName, InputStream inputStream) {
        //全路径
        StringBuilder sb = new StringBuilder(genFilePath());
        // The resulting path is /<tenant>/<account>/<yyyyMM>/ followed by the app form key,
        // attachments/, a random UUID and the file name, for example
        // .../<key>attachments/<uuid>/report.pdf, so each upload gets its own folder.
        sb.append(printContext.getAppFormPkIdStr()).append("attachments/").append(UUID.randomUUID()).append("/");
        FileItemExt fileItem = FileServerUtil.createFileItem(fileFullName, sb.append(fileFullName).toString(), inputStream, FileSource.PRINT_TPL);
        //保存文件在文件服务器上
        fileItem.setAppId("epa");
        fileItem.setCreateNewFileWhenExists(true);
        return FileServiceFactory.getAttachmentFileService().upload(fileItem);
    }

    /**
     * Returns '/tenant/account/yyyyMM/' with a trailing slash, using the current RequestContext
     * (created if absent) and the current month. The constructor uses this string as the folder of
     * the disk file, and uploads use it as the path prefix.
     */
    public String genFilePath() {
        //获得当前年、月
        Calendar cale = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMM");
        String dateStr = simpleDateFormat.format(cale.getTime());

        //获得requestContext
        RequestContext rc = RequestContext.getOrCreate();

        //构建绝对路径 租户/账号/年月
        String baseDir = "/%s/%s/%s/";
        //格式化拼接
        baseDir = String.format(baseDir, rc.getTenantId(), rc.getAccountId(), dateStr);
        return baseDir;
    }


}
