package com.calvodex.servicedesk.mailutils;

/**
 * A mail that could not be sent, or a mail server that could not be reached, with its code: 405
 * no sender for the server type, 408 no To address, 409 no subject and no body, 410 the portal is
 * retired or its licence expired, 411 the server refused the mail, 418 the mailbox does not match,
 * 18009 and 18011 no From address, 18013 any other failure (0 when not given).
 */
public class MailException extends Exception {
    private final int errorCode;

    public MailException(String message, Throwable cause) {
        this(message, cause, 0);
    }

    public MailException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public MailException(String message, int errorCode) {
        this(message, null, errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
