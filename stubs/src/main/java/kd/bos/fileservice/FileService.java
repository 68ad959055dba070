/*
 * Stand-in for the platform's file server: a local folder (java.io.tmpdir/epa-files). A file's
 * server path ("/tenant/account/.../name.pdf") is its place below that folder.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.FileItemExt;

public class FileService {
    private static final Log LOG = LogFactory.getLog(FileService.class);
    private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "epa-files");

    FileService() {
    }

    /** The local folder that holds the stand-in's files. */
    public static File localRoot() {
        return ROOT;
    }

    /**
     * Stores the item's stream at its path and returns the path it was stored at. When a file is
     * already there, a new name "name(1).ext", "name(2).ext", ... is taken if the item asks for a
     * new file, else the file is replaced.
     */
    public synchronized String upload(FileItemExt item) {
        String path = item.getPath().replace('\\', '/');
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        File target = getLocalFile(path);
        if (target.exists() && item.isCreateNewFileWhenExists()) {
            int dot = path.lastIndexOf('.');
            boolean hasExtension = dot > path.lastIndexOf('/');
            String stem = hasExtension ? path.substring(0, dot) : path;
            String extension = hasExtension ? path.substring(dot) : "";
            for (int i = 1; target.exists(); i++) {
                path = stem + "(" + i + ")" + extension;
                target = getLocalFile(path);
            }
        }
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new KDException("cannot store file " + path + ": " + e.getMessage());
        }
        LOG.info("file {} of app {} (source {}) stored at {}", item.getFileName(), item.getAppId(), item.getSource(), path);
        return path;
    }

    /** The local file of a server path. */
    public File getLocalFile(String path) {
        return new File(ROOT, path.startsWith("/") ? path.substring(1) : path);
    }
}
