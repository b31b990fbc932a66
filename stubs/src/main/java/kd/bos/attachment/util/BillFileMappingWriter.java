// Plain stand-in of the host platform: records which bill an uploaded file belongs to, as
// "bos_attachmentmapping" rows of the store.
package kd.bos.attachment.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BillFileMappingWriter {

    public static void syncWriteFileBillMapping(List<AttachmentInfo> infos) {
        HRBaseServiceHelper mappings = new HRBaseServiceHelper("bos_attachmentmapping");
        for (AttachmentInfo info : infos) {
            DynamicObject row = mappings.generateEmptyDynamicObject();
            row.set("appid", info.getAppId());
            row.set("entitynum", info.getEntityNum());
            row.set("url", info.getDownloadUrl());
            row.set("fieldtype", String.valueOf(info.getFieldType()));
            mappings.saveOne(row);
        }
    }
}
