/*
 * Context shared by one print run: the painting step stores the key under which the printed file
 * is uploaded (the app form key part of the upload path), and the print output stream reads it
 * when it saves the file.
 */
package kd.opmc.epa.business.print;

/**
 * 打印上下文
 */
public class PrintContext {

    private String appFormPkIdStr;

    public String getAppFormPkIdStr() {
        return appFormPkIdStr;
    }

    public void setAppFormPkIdStr(String appFormPkIdStr) {
        this.appFormPkIdStr = appFormPkIdStr;
    }
}
