// Stand-in for the report client library's ServerException: an error answered by the report server,
// with its code (7103: invalid credentials).
package com.adventnet.zoho.client.report;

public class ServerException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    ServerException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
