package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Collections;
import java.util.List;

/**
 * A refused API request: its code (4000 bad input, 4001 invalid value, 4002 not allowed, 4004
 * internal error, 4007 invalid URL, 4012 missing mandatory value), the fields at fault and the
 * key of its message (api.code.<code> unless given).
 */
public class SDPAPIException extends Exception {
    private final int code;
    private final String messageKey;
    private final List<?> fields;
    private String argument;

    public SDPAPIException(int code) {
        this(null, code, Collections.emptyList());
    }

    public SDPAPIException(int code, String field) {
        this(null, code, Collections.singletonList(field));
    }

    public SDPAPIException(String messageKey, int code) {
        this(messageKey, code, Collections.emptyList());
    }

    public SDPAPIException(int code, List<?> fields) {
        this(null, code, fields);
    }

    /** The message of the key, with {0} replaced by the argument. */
    public SDPAPIException(String messageKey, String argument, int code, String field) {
        this(messageKey, code, Collections.singletonList(field));
        this.argument = argument;
    }

    private SDPAPIException(String messageKey, int code, List<?> fields) {
        super("API error " + code);
        this.code = code;
        this.messageKey = messageKey != null ? messageKey : "api.code." + code;
        this.fields = fields;
    }

    public int getCode() {
        return code;
    }

    public List<?> getFields() {
        return fields;
    }

    /** The localized message of the key. */
    @Override
    public String getMessage() {
        return SDPAPIUtil.getI18NString(messageKey).replace("{0}", String.valueOf(argument));
    }
}
