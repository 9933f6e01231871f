/*
 * Shapes attachment records for the API: each record's JSON gets a download path built from its
 * id, and a delete goes to AttachmentUtil.deleteAttachments in place of the default handler's row
 * delete.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Attachments of a record: each comes with the URL its file downloads from, and deleting one
 * deletes its file too.
 */
public class AttachmentHandler extends DefaultEntityHandler {

    public AttachmentHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject attachment = super.convertToJSON(apiRequest, dobj);
        // An id of 42 gives /attachments/download?attachmentId=42.
        attachment.put("content_url", "/attachments/download?attachmentId=" + attachment.getId());
        return attachment;
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        // super is not called, so the default delete by id criteria is skipped, and what gets
        // removed rests on deleteAttachments alone.
        AttachmentUtil.getInstance().deleteAttachments(entityJSON.getId());
    }
}
