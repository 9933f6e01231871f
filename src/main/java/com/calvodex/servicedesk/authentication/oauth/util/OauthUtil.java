package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.net.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The OAuth clients of the server's integrations and their tokens. A client is an OauthCredential
 * row (its secret encrypted with SDPAPIUtil.encrypt), its tokens the OauthToken row of the same
 * CREDENTIALID (encrypted likewise). The client's JSON: credentialid, clientid, clientsecret,
 * authurl, tokenurl and scope. Consent runs the authorization-code flow with the server's
 * OauthServlet as the redirect URI.
 */
public class OauthUtil {
    private static final OauthUtil INSTANCE = new OauthUtil();

    protected OauthUtil() {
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

    /** The stored access token of the client; null when none is stored. */
    public String getAccessToken(Object credentialId) throws Exception {
        String token = (String) DataAccessUtil.get("OauthToken", byId("OauthToken", credentialId)).getFirstValue("OauthToken", "ACCESSTOKEN");
        return token == null ? null : SDPAPIUtil.decrypt(token);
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

    /** Where the authorization server sends the code: OauthServlet at the server's web address (GlobalConfig WebServer). */
    protected static URI getRedirectUri() throws Exception {
        GlobalConfigUtil settings = GlobalConfigUtil.getInstance();
        return new URI(settings.getGlobalConfigValue("Scheme", "WebServer") + "://" + settings.getGlobalConfigValue("WebUrl", "WebServer") + "/OauthServlet");
    }

    /** The authorization request of the client (clientid, authurl) for the scope and state, with the extra parameters. */
    protected AuthorizationRequest.Builder authorizationRequest(JSONObject client, Scope scope, OauthState state, Properties extraParams) throws Exception {
        AuthorizationRequest.Builder request = new AuthorizationRequest.Builder(ResponseType.CODE, new ClientID(client.getString("clientid")))
                .endpointURI(new URI(client.getString("authurl"))).redirectionURI(getRedirectUri()).scope(scope).state(new State(state.getValue()));
        extraParams.stringPropertyNames().forEach(name -> request.customParameter(name, extraParams.getProperty(name)));
        return request;
    }

    /** The URL of the authorization server's consent page for the client, the scope and the state. */
    public URI getAuthUri(JSONObject client, Scope scope, OauthState state, Properties extraParams) throws Exception {
        return authorizationRequest(client, scope, state, extraParams).build().toURI();
    }

    /**
     * The code of the authorization server's answer (the callback's parameters). Refused with
     * "Unexpected state value" when its state is not the one the session began with, and with the
     * server's error when it gave none.
     */
    public AuthorizationCode parseCodeResponse(Map<String, String[]> params, OauthState sessionState) throws Exception {
        Map<String, List<String>> values = new HashMap<>();
        params.forEach((name, value) -> values.put(name, Arrays.asList(value)));
        AuthorizationResponse response = AuthorizationResponse.parse(getRedirectUri(), values);
        if (sessionState == null || !new State(sessionState.getValue()).equals(response.getState())) {
            throw new GeneralException("Unexpected state value");
        }
        if (!response.indicatesSuccess()) {
            ErrorObject error = response.toErrorResponse().getErrorObject();
            throw new GeneralException(error.getCode() + ": " + error.getDescription());
        }
        return response.toSuccessResponse().getAuthorizationCode();
    }

    /**
     * Exchanges the code at the client's token URL (through the proxy, when one is given, trusting
     * also the trust store of the module, when one is named). The client authenticates with HTTP
     * Basic when basicAuth is set, else with its id and secret in the form. A refusal is thrown
     * with the server's error.
     */
    public OauthTokens obtainTokensFromCode(JSONObject client, AuthorizationCode code, Proxy proxy, boolean basicAuth, String trustStoreModule) throws Exception {
        ClientID id = new ClientID(client.getString("clientid"));
        Secret secret = new Secret(client.getString("clientsecret"));
        HTTPRequest request = new TokenRequest(new URI(client.getString("tokenurl")), basicAuth ? new ClientSecretBasic(id, secret) : new ClientSecretPost(id, secret),
                new AuthorizationCodeGrant(code, getRedirectUri())).toHTTPRequest();
        request.setProxy(proxy);
        if (trustStoreModule != null) {
            request.setSSLSocketFactory(PKIXPathUtil.getInstance().getSSLSocketFactory(trustStoreModule));
        }
        TokenResponse response = TokenResponse.parse(request.send());
        if (!response.indicatesSuccess()) {
            ErrorObject error = response.toErrorResponse().getErrorObject();
            throw new GeneralException(error.getCode() + ": " + error.getDescription());
        }
        Tokens tokens = response.toSuccessResponse().getTokens();
        return new OauthTokens(tokens.getAccessToken(), tokens.getRefreshToken());
    }

    /** Stores the tokens of the client (credentialid); NullPointerException "Refresh Token Not Found" when the server gave no refresh token. */
    public void ensureAndStoreTokens(JSONObject client, OauthTokens tokens) throws Exception {
        if (tokens.getRefreshToken() == null) {
            throw new NullPointerException("Refresh Token Not Found");
        }
        storeTokens(client, tokens, true);
    }
}
