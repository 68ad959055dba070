/*
 * Stand-in for the platform's temp file cache: a file is saved into the local folder
 * (kd.bos.fileservice.FileService, below "tempfile/") and its file URL returned. A file lives for
 * the given number of seconds; expired files are deleted when the next file is saved.
 */
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;

public class TempFileCache {
    private final Map<File, Long> expiries = new LinkedHashMap<>();

    TempFileCache() {
    }

    /** Saves the stream as a file of the given name, kept for timeoutSeconds, and returns its URL. */
    public synchronized String saveAsFullUrl(String fileName, InputStream in, int timeoutSeconds) {
        deleteExpired();
        File folder = new File(new File(FileService.localRoot(), "tempfile"), UUID.randomUUID().toString());
        File file = new File(folder, fileName);
        try {
            Files.createDirectories(folder.toPath());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new KDException("cannot save temp file " + fileName + ": " + e.getMessage());
        }
        expiries.put(file, System.currentTimeMillis() + timeoutSeconds * 1000L);
        return file.toURI().toString();
    }

    private void deleteExpired() {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<File, Long>> it = expiries.entrySet().iterator(); it.hasNext();) {
            Map.Entry<File, Long> entry = it.next();
            if (entry.getValue() <= now) {
                File file = entry.getKey();
                if (file.delete()) {
                    file.getParentFile().delete();
                }
                it.remove();
            }
        }
    }
}
