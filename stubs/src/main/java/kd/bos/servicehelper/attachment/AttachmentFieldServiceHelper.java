/*
 * Stand-in for the platform's attachment-field service. Removing attachments takes them out of
 * the attachment fields (multi-select fields of bos_attachment) of the given bills of the form,
 * deletes their bos_attachment records and, when asked, their stored files (field "furl", a path
 * of kd.bos.fileservice.FileService). The store keeps field rows inside the bill, so the field's
 * table name is only logged.
 */
package kd.bos.servicehelper.attachment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import standin.DataStore;

public class AttachmentFieldServiceHelper {
    private static final Log LOG = LogFactory.getLog(AttachmentFieldServiceHelper.class);
    private static final String ATTACHMENT_ENTITY = "bos_attachment";

    private AttachmentFieldServiceHelper() {
    }

    /**
     * Removes the attachments attachmentIds from the bills billPkIds of formId. With the source
     * HEAD the header's attachment fields are cleaned; deleteFiles also deletes the stored files.
     */
    public static void batchRemoveAtt(String formId, String table, Object[] attachmentIds, Object[] billPkIds,
            String removeSource, boolean deleteFiles) {
        Set<Long> removed = new HashSet<>();
        for (Object id : attachmentIds) {
            removed.add(Long.valueOf(String.valueOf(id)));
        }
        LOG.info("removing attachments {} of {} bills {} (table {}, source {})", removed, formId, billPkIds.length, table, removeSource);
        if (AttachmentRemoveSource.HEAD.equals(removeSource)) {
            List<DynamicObject> changed = new ArrayList<>();
            for (DynamicObject bill : DataStore.get().loadByIds(formId, billPkIds)) {
                if (removeRows(bill, removed)) {
                    changed.add(bill);
                }
            }
            DataStore.get().save(changed.toArray(new DynamicObject[0]));
        }
        DynamicObject[] attachments = DataStore.get().loadByIds(ATTACHMENT_ENTITY, attachmentIds);
        if (deleteFiles) {
            for (DynamicObject attachment : attachments) {
                String path = attachment.getString("furl");
                if (path != null && !path.trim().isEmpty()) {
                    File file = FileServiceFactory.getAttachmentFileService().getLocalFile(path);
                    if (file.exists() && !file.delete()) {
                        LOG.warn("attachment file {} could not be deleted", file);
                    }
                }
            }
        }
        DataStore.get().deleteByIds(ATTACHMENT_ENTITY, attachmentIds);
    }

    /** Takes the rows pointing at removed attachments out of the bill's attachment fields. */
    private static boolean removeRows(DynamicObject bill, Set<Long> removed) {
        boolean changed = false;
        for (IDataEntityProperty property : bill.getDynamicObjectType().getProperties()) {
            if (property instanceof MulBasedataProp
                    && ATTACHMENT_ENTITY.equals(((MulBasedataProp) property).getBaseEntityId())) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(property.getName());
                changed |= rows.removeIf(row -> removed.contains(row.getLong("fbasedataid_id")));
            }
        }
        return changed;
    }
}
