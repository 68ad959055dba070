/*
 * Stand-in for the platform's URL service. The preview of an attachment is its local file
 * (see kd.bos.fileservice.FileService) as a file URL whose query names the previewed server path,
 * so callers may append further parameters with '&'.
 */
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;

public class UrlService {
    private UrlService() {
    }

    public static String getAttachmentPreviewUrl(String path) {
        try {
            return FileServiceFactory.getAttachmentFileService().getLocalFile(path).toURI()
                    + "?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new KDException(e.getMessage());
        }
    }
}
