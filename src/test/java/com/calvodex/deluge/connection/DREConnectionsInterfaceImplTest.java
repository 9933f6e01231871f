/*
 * Checks the product's answers to the on-premise interface handed out by
 * DREConnectionsLibrary.load(), with user 3 placed on MDHThreadLocal before each test and removed
 * after it, so calls that read the current user see 3. The tests cover the domain and user
 * identity the product reports, round trips through encrypt/decrypt and the sensitive-data pair,
 * the CSRF header name and token taken from a request's session, and the decisions isValidUser
 * makes for edit, delete and use actions.
 */
package com.calvodex.deluge.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.ServerTest;
import com.calvodex.mdh.MDHThreadLocal;
import com.zoho.dre.onpremise.opinterface.OnPremiseInterface;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.DREConnectionsLibrary;

/** The product's answers to the DRE connections library, made as the library makes them. */
class DREConnectionsInterfaceImplTest extends ServerTest {
    /**
     * Assigned afresh by load() before every test.
     */
    private OnPremiseInterface product;

    @BeforeEach
    void load() throws Exception {
        product = DREConnectionsLibrary.load();
        // User 3 is what getOnpremiseCurrentUserZuId must return, and it matches the "3" passed to
        // isValidUser and the createdBy values in the permission test.
        MDHThreadLocal.setUserId(3L);
    }

    @AfterEach
    void logout() {
        // Clears the thread-local user so that a later test run on the same thread does not
        // inherit user 3.
        MDHThreadLocal.remove();
    }

    /**
     * Asks as user "3" and keeps only the isValidUser flag, dropping any custom_error text;
     * details is parsed with new JSONObject, so malformed text fails before the product is called.
     */
    private boolean allowed(String action, String details) {
        return product.isValidUser("3", action, new JSONObject(details)).getBoolean("isValidUser");
    }

    @Test
    void identityOfTheProductAndItsUsers() throws Exception {
        assertEquals("http://localhost:8080", product.getOnpremiseDomainName());
        assertEquals(3L, product.getOnpremiseCurrentUserZuId());
        assertEquals("administrator", product.getUserDisplayName(1L));
    }

    @Test
    void storedAndSentDataIsDecrypted() throws Exception {
        // encrypt must change the text and decrypt must restore it; the next check shows that
        // sensitiveDataEncrypt output is also readable by plain decrypt.
        String stored = product.encrypt("connection secret");
        assertNotEquals("connection secret", stored);
        assertEquals("connection secret", product.decrypt(stored));
        assertEquals("connection secret", product.decrypt(product.sensitiveDataEncrypt("connection secret")));
        // The key published in getDependencies under encryptionDependency.encryptionKey is used to
        // build a client payload, and sensitiveDataDecrypt must recover "client token", so the
        // published key matches the one used for decryption.
        String publicKey = product.getDependencies().getJSONObject("encryptionDependency").getString("encryptionKey");
        assertEquals("client token", product.sensitiveDataDecrypt(DREConnectionsLibrary.clientPayload("client token", publicKey)));
        // Truncated JSON is refused, and so is well-formed JSON holding only encryptedvalue and
        // iv, so the payload needs more than these two keys; both failures surface as
        // JSONException.
        assertThrows(JSONException.class, () -> product.sensitiveDataDecrypt("{\"encryptedvalue\": \"x\""));
        assertThrows(JSONException.class, () -> product.sensitiveDataDecrypt("{\"encryptedvalue\": \"x\", \"iv\": \"y\"}"));
    }

    @Test
    void csrfDataIsTheSessionsToken() {
        HttpServletRequest request = DREConnectionsLibrary.sessionRequest();
        JSONObject csrf = product.getCSRFTokenHandler(request).getJSONObject("csrfTokenHandler");
        // The token has to travel under the X-ZCSRF-TOKEN header, and its value is sdpcsrfparam=
        // followed by at least 40 word characters or dashes.
        assertEquals("X-ZCSRF-TOKEN", csrf.getString("key"));
        assertTrue(csrf.getString("value").matches("sdpcsrfparam=[\\w-]{40,}"));
        // The same request gives the same value twice, while a request with a new session gives
        // another value, so the token belongs to the session rather than to the call.
        assertEquals(csrf.getString("value"), product.getCSRFTokenHandler(request).getJSONObject("csrfTokenHandler").getString("value"));
        assertNotEquals(csrf.getString("value"), product.getCSRFTokenHandler(DREConnectionsLibrary.sessionRequest()).getJSONObject("csrfTokenHandler").getString("value"));
    }

    @Test
    void onlyTheCreatorEditsOrDeletesAndMappedConnectionsStay() {
        // The creator (3) may edit or delete, and connector and connection actions follow the same
        // rule.
        assertTrue(allowed("editConnector", "{\"createdBy\": 3}"));
        assertTrue(allowed("deleteConnection", "{\"createdBy\": 3, \"id\": 2}"));
        assertFalse(allowed("editConnection", "{\"createdBy\": 1, \"id\": 2}"));
        assertFalse(allowed("deleteConnector", "{\"createdBy\": 1}"));
        // Using a connection is allowed even when another user created it.
        assertTrue(allowed("useConnection", "{\"createdBy\": 1}"));
        // Without createdBy an edit is refused, and a delete without id is refused even for the
        // creator.
        assertFalse(allowed("editConnection", "{\"id\": 2}"));
        assertFalse(allowed("deleteConnection", "{\"createdBy\": 3}"));
        // Connection 1 counts as mapped: its creator's delete is refused with an in-use
        // custom_error, while a non-creator's refused edit of the same id carries no custom_error,
        // so that message belongs only to the in-use check.
        JSONObject mapped = product.isValidUser("3", "deleteConnection", new JSONObject("{\"createdBy\": 3, \"id\": 1}"));
        assertFalse(mapped.getBoolean("isValidUser"));
        assertEquals("The connection is in use and cannot be deleted", mapped.getString("custom_error"));
        assertFalse(product.isValidUser("3", "editConnection", new JSONObject("{\"createdBy\": 1, \"id\": 1}")).has("custom_error"));
    }
}
