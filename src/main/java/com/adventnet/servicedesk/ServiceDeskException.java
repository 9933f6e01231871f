package com.adventnet.servicedesk;

/** A failed operation of the service desk, with its error code (0 when not set). */
public class ServiceDeskException extends Exception {
    private int errorCode;

    public ServiceDeskException(String message, Throwable cause) {
        super(message, cause);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
