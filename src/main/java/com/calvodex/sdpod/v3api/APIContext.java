/*
 * Keeps the API request each thread runs in a ThreadLocal, readable by any code on that thread
 * until removeAPIRequest clears it.
 */
package com.calvodex.sdpod.v3api;

/** The API request the current thread runs. */
public class APIContext {
    /**
     * With no initial value, getAPIRequest returns null on a thread that has not set a request.
     */
    private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<>();

    private APIContext() {
    }

    public static APIRequest getAPIRequest() {
        return REQUEST.get();
    }

    public static void setAPIrequest(APIRequest apiRequest) {
        REQUEST.set(apiRequest);
    }

    public static void removeAPIRequest() {
        REQUEST.remove();
    }
}
