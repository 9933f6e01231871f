package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import org.json.JSONObject;

/**
 * The OAuth clients of the server's integrations and their tokens. A client is an OauthCredential
 * row (its secret encrypted with SDPAPIUtil.encrypt), its tokens the OauthToken row of the same
 * CREDENTIALID (encrypted likewise). The client's JSON: credentialid, clientid, clientsecret,
 * authurl, tokenurl and scope.
 */
public class OauthUtil {
    private static final OauthUtil INSTANCE = new OauthUtil();

    private OauthUtil() {
    }

    public static OauthUtil getInstance() {
        return INSTANCE;
    }

    private static Criteria byId(String table, Object credentialId) {
        return new Criteria(Column.getColumn(table, "CREDENTIALID"), Long.valueOf(String.valueOf(credentialId)), QueryConstants.EQUAL);
    }

    /** The client's JSON; IllegalArgumentException when there is no such client. */
    public JSONObject getOauthClientJson(Object credentialId) throws Exception {
        Row client = DataAccessUtil.get("OauthCredential", byId("OauthCredential", credentialId)).getFirstRow("OauthCredential");
        if (client == null) {
            throw new IllegalArgumentException("There is no OAuth client " + credentialId);
        }
        return new JSONObject().put("credentialid", client.getLong("CREDENTIALID")).put("clientid", client.getString("CLIENTID"))
                .put("clientsecret", SDPAPIUtil.decrypt(client.getString("CLIENTSECRET"))).put("authurl", client.getString("AUTHURL"))
                .put("tokenurl", client.getString("TOKENURL")).put("scope", client.getString("SCOPE"));
    }

    /** The stored refresh token of the client whose JSON (credentialid) is given; null when none is stored. */
    public RefreshToken getRefreshToken(JSONObject oauthJson) throws Exception {
        String token = (String) DataAccessUtil.get("OauthToken", byId("OauthToken", oauthJson.get("credentialid"))).getFirstValue("OauthToken", "REFRESHTOKEN");
        return token == null ? null : new RefreshToken(SDPAPIUtil.decrypt(token));
    }

    /** Stores the client of the JSON as a new client (credentialId null or unknown) or over the given one; its credential id. */
    public Long addOrUpdateOauthCredentials(JSONObject oauthJson, Object credentialId) throws Exception {
        DataObject clients = credentialId == null ? DataAccessUtil.constructDataObject()
                : DataAccessUtil.get("OauthCredential", byId("OauthCredential", credentialId));
        Row client = clients.getFirstRow("OauthCredential");
        boolean isNew = client == null;
        if (isNew) {
            client = new Row("OauthCredential");
        }
        client.set("CLIENTID", oauthJson.getString("clientid"));
        client.set("CLIENTSECRET", SDPAPIUtil.encrypt(oauthJson.getString("clientsecret")));
        client.set("AUTHURL", oauthJson.optString("authurl", null));
        client.set("TOKENURL", oauthJson.getString("tokenurl"));
        client.set("SCOPE", oauthJson.optString("scope", null));
        if (isNew) {
            clients.addRow(client);
        } else {
            clients.updateRow(client);
        }
        return DataAccessUtil.update(clients).getFirstRow("OauthCredential").getLong("CREDENTIALID");
    }

    /**
     * Stores the tokens of the client whose JSON (credentialid) is given. With replaceRefreshToken
     * the refresh token given replaces the stored one; without it only the access token is renewed
     * (as after a refresh, whose answer may carry no refresh token).
     */
    public void storeTokens(JSONObject oauthJson, OauthTokens tokens, boolean replaceRefreshToken) throws Exception {
        Object credentialId = oauthJson.get("credentialid");
        DataObject stored = DataAccessUtil.get("OauthToken", byId("OauthToken", credentialId));
        Row row = stored.getFirstRow("OauthToken");
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("OauthToken");
            row.set("CREDENTIALID", Long.valueOf(String.valueOf(credentialId)));
        }
        row.set("ACCESSTOKEN", tokens.getAccessToken() == null ? null : SDPAPIUtil.encrypt(tokens.getAccessToken().getValue()));
        if (replaceRefreshToken) {
            row.set("REFRESHTOKEN", tokens.getRefreshToken() == null ? null : SDPAPIUtil.encrypt(tokens.getRefreshToken().getValue()));
        }
        if (isNew) {
            stored.addRow(row);
        } else {
            stored.updateRow(row);
        }
        DataAccessUtil.update(stored);
    }

    /** Deletes the client (and with it its tokens). */
    public void deleteOAuthCredentials(Object credentialId) throws Exception {
        DataAccessUtil.delete(byId("OauthCredential", credentialId));
    }

    /** Deletes the client's tokens. */
    public void deleteOAuthTokens(Object credentialId) throws Exception {
        DataAccessUtil.delete(byId("OauthToken", credentialId));
    }
}
