/* Stand-in for the platform's sources of stored files (what produced a file). */
package kd.bos.service.attachment;

public class FileSource {
    /** A file written by printing. */
    public static final String PRINT_TPL = "PRINT_TPL";

    private FileSource() {
    }
}
