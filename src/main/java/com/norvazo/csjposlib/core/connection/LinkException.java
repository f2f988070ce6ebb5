package com.norvazo.csjposlib.core.connection;

/**
 * Error of a printer link. A message-only error carries code 0; 1009 is an I/O failure.
 */
public class LinkException extends Exception {
    private int errorCode = 0;

    public LinkException(String message) {
        super(message);
    }

    public LinkException(int code) {
        super("Link error " + code);
        this.errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
