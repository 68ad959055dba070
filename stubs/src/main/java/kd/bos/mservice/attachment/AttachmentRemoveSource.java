/* Stand-in for the platform's places an attachment is removed from. */
package kd.bos.mservice.attachment;

public class AttachmentRemoveSource {
    /** The attachment fields of the bill header. */
    public static final String HEAD = "HEAD";

    private AttachmentRemoveSource() {
    }
}
