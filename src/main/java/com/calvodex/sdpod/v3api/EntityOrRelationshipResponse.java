package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONObject;

/** The response being built for an API request: its data under a name, the list_info of a list, and its messages. */
public class EntityOrRelationshipResponse {
    private final String name;
    private Object data;
    private JSONObject listInfo;
    private final EntityMessages messages = new EntityMessages();

    public EntityOrRelationshipResponse(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A JSONObject (one record) or a JSONArray (a list). */
    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void setListInfo(JSONObject listInfo) {
        this.listInfo = listInfo;
    }

    public JSONObject getListInfo() {
        return listInfo;
    }

    public void addMessages(EntityMessages entityMessages) {
        messages.addAll(entityMessages);
    }

    public EntityMessages getMessages() {
        return messages;
    }
}
