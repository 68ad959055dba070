/*
 * Stand-in for the platform's file item: a file to store on the file server (name, target path,
 * content stream, source), for an app, and whether an existing file at the path is kept (a new
 * name is taken) or replaced.
 */
package kd.bos.service.attachment;

import java.io.InputStream;

public class FileItemExt {
    private final String fileName;
    private final String path;
    private final InputStream inputStream;
    private final String source;
    private String appId;
    private boolean createNewFileWhenExists;

    public FileItemExt(String fileName, String path, InputStream inputStream, String source) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
        this.source = source;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getSource() {
        return source;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}
