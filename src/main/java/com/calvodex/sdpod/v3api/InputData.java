package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * The input_data of an API request: the record to add or update under the entity's name, e.g.
 * {"comment": {...}}, and the list_info of a list.
 */
public class InputData {
    private final Entity entity;
    private final JSONObject inputJSON;
    private final Long entityId;
    private EntityBeanObject currentBean;
    private ListInfo listInfo;
    /** The list_info of an input made by getInputDataForCustomOperation. */
    public ListInfo listInfoObj;

    /** entityId: the record the request addresses; null when none. */
    public InputData(Entity entity, JSONObject inputJSON, Long entityId) {
        this.entity = entity;
        this.entityId = entityId;
        this.inputJSON = inputJSON == null ? new JSONObject() : inputJSON;
    }

    /**
     * The input of a request the product makes itself (not a client), e.g. a list for an export:
     * input holds the list_info, which listInfoObj gets; a start_index below 1 starts at the first record.
     */
    public static InputData getInputDataForCustomOperation(JSONObject input, Entity entity, Long id) throws SDPAPIException {
        JSONObject listInfo = input.optJSONObject("list_info");
        if (listInfo != null && listInfo.optInt("start_index", 1) < 1) {
            listInfo = new JSONObject(listInfo.toString()).put("start_index", 1);
            input = new JSONObject(input.toString()).put("list_info", listInfo);
        }
        InputData inputData = new InputData(entity, input, id);
        inputData.listInfoObj = inputData.getListInfo();
        return inputData;
    }

    Entity getEntity() {
        return entity;
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }

    /** The record in the input, the same instance on every call; null when the input holds none. */
    public EntityBeanObject getCurrentBeanObject() {
        if (currentBean == null && inputJSON.optJSONObject(entity.getName()) != null) {
            currentBean = EntityBeanObject.getNewBeanObject(entity, inputJSON.getJSONObject(entity.getName()));
        }
        return currentBean;
    }

    /** The id of the record the request addresses; null when none. */
    public Long getCurrentEntityID() {
        return entityId;
    }

    /** The same list_info on every call. */
    public ListInfo getListInfo() throws SDPAPIException {
        if (listInfo == null) {
            listInfo = new ListInfo(inputJSON.optJSONObject("list_info"));
        }
        return listInfo;
    }

    /** The module or category the request is made in ("context"); null when none. */
    public String getContextParam() {
        return inputJSON.optString("context", null);
    }
}
