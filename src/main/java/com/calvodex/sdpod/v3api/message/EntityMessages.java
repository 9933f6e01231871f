package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;

import org.json.JSONArray;
import org.json.JSONObject;

/** The messages of an API response; a response with a failure reports the first failure's code. */
public class EntityMessages {
    private final JSONArray messages = new JSONArray();
    private int failureCode;

    public void addFailure(int code, String field) {
        addFailure(new SDPAPIException(code, field));
    }

    public void addFailure(SDPAPIException exception) {
        JSONObject message = new JSONObject().put("status_code", exception.getCode()).put("type", "failed")
                .put("message", exception.getMessage());
        if (exception.getFields().size() == 1) {
            message.put("field", String.valueOf(exception.getFields().get(0)));
        } else if (!exception.getFields().isEmpty()) {
            JSONArray fields = new JSONArray();
            exception.getFields().forEach(field -> fields.put(String.valueOf(field)));
            message.put("fields", fields);
        }
        messages.put(message);
        failureCode = failureCode == 0 ? exception.getCode() : failureCode;
    }

    public void addAll(EntityMessages other) {
        other.messages.forEach(messages::put);
        failureCode = failureCode == 0 ? other.failureCode : failureCode;
    }

    /** The code of the first failure; 0 when there is none. */
    public int getFailureCode() {
        return failureCode;
    }

    /** {"status_code": 2000, "status": "success"}, or the failure code, "failed" and the messages. */
    public JSONObject getResponseStatus() {
        if (failureCode == 0) {
            return new JSONObject().put("status_code", 2000).put("status", "success");
        }
        return new JSONObject().put("status_code", failureCode).put("status", "failed").put("messages", messages);
    }
}
