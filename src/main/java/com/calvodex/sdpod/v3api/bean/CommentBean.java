package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/** A comment or reply record. */
public class CommentBean extends EntityBeanObject {

    /** The id of the user who wrote the comment (created_by); null when unknown. */
    public Long getCommentOwner() {
        JSONObject createdBy = optJSONObject("created_by");
        return createdBy == null || createdBy.isNull("id") ? null : createdBy.getLong("id");
    }
}
