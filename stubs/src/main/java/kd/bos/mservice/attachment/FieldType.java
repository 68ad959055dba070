/* Stand-in for the platform's kinds of attachment fields. */
package kd.bos.mservice.attachment;

public class FieldType {
    /** An attachment field (as opposed to the attachment panel). */
    public static final String AttachmentEdit = "AttachmentEdit";

    private FieldType() {
    }
}
