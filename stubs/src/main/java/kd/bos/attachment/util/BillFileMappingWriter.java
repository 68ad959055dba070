/*
 * Stand-in for the platform's writer of file-to-bill mappings: each attachment description
 * becomes a bos_billfilemapping record in the store (app, entity, download URL, field type).
 */
package kd.bos.attachment.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mservice.attachment.AttachmentInfo;
import standin.DataStore;

public class BillFileMappingWriter {
    private static final String MAPPING_ENTITY = "bos_billfilemapping";

    private BillFileMappingWriter() {
    }

    public static void syncWriteFileBillMapping(List<AttachmentInfo> infos) {
        DynamicObject[] mappings = new DynamicObject[infos.size()];
        for (int i = 0; i < mappings.length; i++) {
            AttachmentInfo info = infos.get(i);
            DynamicObject mapping = new DynamicObject(EntityMetadataCache.getDataEntityType(MAPPING_ENTITY));
            mapping.set("appid", info.getAppId());
            mapping.set("entitynum", info.getEntityNum());
            mapping.set("downloadurl", info.getDownloadUrl());
            mapping.set("fieldtype", info.getFieldType());
            mappings[i] = mapping;
        }
        DataStore.get().save(mappings);
    }
}
