package com.calvodex.servicedesk.authentication.oauth.util;

import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

/** The tokens an OAuth authorization server issued to a client: an access token and, when given, a refresh token. */
public class OauthTokens {
    private final AccessToken accessToken;
    private final RefreshToken refreshToken;

    public OauthTokens(AccessToken accessToken, RefreshToken refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    /** The refresh token; null when the server gave none. */
    public RefreshToken getRefreshToken() {
        return refreshToken;
    }
}
