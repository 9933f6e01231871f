package com.calvodex.servicedesk.authentication.oauth.util;

import com.nimbusds.oauth2.sdk.AuthorizationCode;

import org.json.JSONObject;

/**
 * OAuth consent of the migration to the cloud edition: its client is the OauthCredential that
 * GlobalConfig (OpOdMigration, OauthCredentialID) names. The code comes back by a GET.
 */
public class OauthOpOdMigUtil extends OauthUtil {
    private static final OauthOpOdMigUtil INSTANCE = new OauthOpOdMigUtil();

    private OauthOpOdMigUtil() {
    }

    public static OauthOpOdMigUtil getInstance() {
        return INSTANCE;
    }

    /** Exchanges the code directly (no proxy), the client's id and secret in the form, trusting the JVM's certificates. */
    public OauthTokens obtainTokensFromCode(JSONObject client, AuthorizationCode code) throws Exception {
        return obtainTokensFromCode(client, code, null, false, null);
    }
}
