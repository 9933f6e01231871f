package com.calvodex.servicedesk.authentication.oauth.util;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The state of an OAuth consent: the parameters its callback needs (module, credential, mode...).
 * Its value, sent to the authorization server and returned with the code, is the parameters
 * encrypted with the server's data key (SDPAPIUtil.encrypt, AES-GCM with a fresh IV), so that a
 * client secret among them does not cross the browser in clear, each consent gets its own value,
 * and a changed value does not parse. The session keeps the state the consent began with.
 */
public class OauthState implements Serializable {
    private static final long serialVersionUID = 1L;
    private final HashMap<String, String> params;
    private final String value;

    public OauthState(Map<String, String> params) {
        this(params, SDPAPIUtil.encrypt(new JSONObject(params).toString()));
    }

    private OauthState(Map<String, String> params, String value) {
        this.params = new HashMap<>(params);
        this.value = value;
    }

    /** The state whose value the authorization server returned; IllegalArgumentException when it is not one this server made. */
    public static OauthState parse(String value) {
        try {
            JSONObject json = new JSONObject(SDPAPIUtil.decrypt(value));
            Map<String, String> params = new HashMap<>();
            json.keySet().forEach(name -> params.put(name, json.getString(name)));
            return new OauthState(params, value);
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an OAuth state of this server", e);
        }
    }

    public Map<String, String> getParams() {
        return params;
    }

    /** The value sent as the state parameter. */
    public String getValue() {
        return value;
    }
}
