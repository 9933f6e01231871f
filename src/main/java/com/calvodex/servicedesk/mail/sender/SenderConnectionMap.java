package com.calvodex.servicedesk.mail.sender;

import java.util.Map;

/**
 * The settings of an outgoing mail server (a MailServer row, by column): SERVERTYPE, AUTHTYPE,
 * SERVERNAME, PORT, SECURITY (none, ssl or tls), USERNAME, PASSWORD, ALTERNATESERVERNAME,
 * ALTERNATEPORT, EWSURL, GRAPHENDPOINT, GRAPHEMAILID, ACCESSTOKEN, FROMADDRESS, FROMNAME,
 * ISDEBUGENABLED.
 */
public class SenderConnectionMap {
    private final Map<String, Object> settings;

    public SenderConnectionMap(Map<String, Object> settings) {
        this.settings = settings;
    }

    /** The setting as text; null when not set. */
    public String get(String key) {
        Object value = settings.get(key);
        return value == null ? null : value.toString();
    }

    public boolean isDebugEnabled() {
        return Boolean.parseBoolean(get("ISDEBUGENABLED"));
    }

    public String getFromAddress() {
        return get("FROMADDRESS");
    }

    public String getFromName() {
        return get("FROMNAME");
    }
}
