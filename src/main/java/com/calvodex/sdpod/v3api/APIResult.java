package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/** The finished response of an API request. */
public class APIResult {
    private final EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    /** {"<name>": data, "list_info": {...} for a list, "response_status": {...}}. */
    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject json = new JSONObject();
        if (er.getData() != null) {
            json.put(er.getName(), er.getData());
        }
        if (er.getListInfo() != null) {
            json.put("list_info", er.getListInfo());
        }
        return json.put("response_status", er.getMessages().getResponseStatus());
    }

    /** 200 on success; 403 for a refused authorization, 404 for a bad path, 500 for an internal error, else 400. */
    public int getHttpStatus() {
        switch (er.getMessages().getFailureCode()) {
            case 0:
                return 200;
            case 4002:
                return 403;
            case 4007:
                return 404;
            case 4004:
                return 500;
            default:
                return 400;
        }
    }
}
