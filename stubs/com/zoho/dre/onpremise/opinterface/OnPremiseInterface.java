// Stand-in for the DRE connections library's host interface: what the library asks of the product
// it runs in. The library itself is not here; standin.DREConnectionsLibrary plays its part.
package com.zoho.dre.onpremise.opinterface;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface OnPremiseInterface {
    /** The space (tenant) the connections belong to. */
    Long getOnpremiseSpace();

    /** The base URL of the product, scheme included. */
    String getOnpremiseDomainName() throws Exception;

    /** The user the current request runs as: the creator of what it adds. */
    Long getOnpremiseCurrentUserZuId() throws Exception;

    String getUserDisplayName(Long userID) throws Exception;

    /** Encrypts connection credentials for storing; decrypt gives them back. */
    String encrypt(String data) throws Exception;

    String decrypt(String data) throws Exception;

    /** What the connections page needs: its image, the client encryption script and key, masking. */
    JSONObject getDependencies();

    String sensitiveDataEncrypt(String data);

    /** The data that the page encrypted with getDependencies' script and key. */
    String sensitiveDataDecrypt(String data);

    boolean networkEncryptionNeeded();

    /** The CSRF header and value that the page's requests carry. */
    JSONObject getCSRFTokenHandler(HttpServletRequest request);

    boolean dbEncryptionNeeded();

    /** {"isValidUser": whether the user may do the action[, "custom_error": why not]}. */
    JSONObject isValidUser(String userID, String actionName, JSONObject actionDetails);
}
