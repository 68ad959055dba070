/* Stand-in for the platform's file server helper: builds the file item that the file service stores. */
package kd.bos.svc.util;

import java.io.InputStream;

import kd.bos.service.attachment.FileItemExt;

public class FileServerUtil {
    private FileServerUtil() {
    }

    public static FileItemExt createFileItem(String fileName, String path, InputStream inputStream, String source) {
        return new FileItemExt(fileName, path, inputStream, source);
    }
}
