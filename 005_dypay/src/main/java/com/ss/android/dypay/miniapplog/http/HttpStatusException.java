/*
 * Keeps the code as a field and in the message: 404 with "Not Found" gives "404 Not Found".
 */
package com.ss.android.dypay.miniapplog.http;

/**
 * A response status other than 200.
 */
public class HttpStatusException extends RuntimeException {

    public final int code;

    public HttpStatusException(int code, String message) {
        super(code + " " + message);
        this.code = code;
    }
}
