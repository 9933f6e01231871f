package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.MailException;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.Scope;

import java.net.URI;
import java.util.Properties;

import org.json.JSONObject;

/**
 * OAuth consent of the mail servers: each MailServer row names its client (CREDENTIALID). The
 * authorization server posts the code back (form_post), so the callback reaches OauthServlet's
 * doPost.
 */
public class OauthMailUtil extends OauthUtil {
    private static final OauthMailUtil INSTANCE = new OauthMailUtil();

    private OauthMailUtil() {
    }

    public static OauthMailUtil getInstance() {
        return INSTANCE;
    }

    /** The client of the current help desk's incoming or outgoing server of the type (javamail, ews, graph); null when it has none. */
    public Object getOauthCredId(boolean isIncoming, String mailType) throws Exception {
        Row server = MailUtilities.getInstance().getMailServer(isIncoming, mailType);
        return server == null ? null : server.get("CREDENTIALID");
    }

    /** The consent page for the client of the state's credId, asking for its scope; the code comes back by form_post. */
    public URI getAuthUri(OauthState state, Properties extraParams) throws Exception {
        JSONObject client = getOauthClientJson(state.getParams().get("credId"));
        return authorizationRequest(client, Scope.parse(client.getString("scope")), state, extraParams).responseMode(ResponseMode.FORM_POST).build().toURI();
    }

    /**
     * Checks that the access token is for the server's mailbox (GRAPHEMAILID for graph, else
     * USERNAME). A token that is a JWT names its holder (email, upn or preferred_username, else
     * sub); another kind cannot be read here and passes. A mismatch is MailException 418,
     * "<holder>;;<mailbox>".
     */
    public void validateAccessTokenForConfiguredMailbox(boolean isIncoming, String mailType, JSONObject client, OauthTokens tokens) throws Exception {
        Row server = MailUtilities.getInstance().getMailServer(isIncoming, mailType);
        String mailbox = server == null ? null : (String) server.get("graph".equals(mailType) ? "GRAPHEMAILID" : "USERNAME");
        JWTClaimsSet claims;
        try {
            claims = JWTParser.parse(tokens.getAccessToken().getValue()).getJWTClaimsSet();
        } catch (java.text.ParseException e) {
            return;
        }
        String holder = null;
        for (String name : new String[] {"email", "upn", "preferred_username", "sub"}) {
            holder = holder != null ? holder : claims.getStringClaim(name);
        }
        if (mailbox != null && !mailbox.equalsIgnoreCase(holder)) {
            throw new MailException(holder + ";;" + mailbox, 418);
        }
    }
}
