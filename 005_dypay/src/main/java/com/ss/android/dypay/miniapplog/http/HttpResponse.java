/*
 * One HTTP reply's status code and body; EventDispatcher counts a null body as a failed send.
 */
package com.ss.android.dypay.miniapplog.http;

public class HttpResponse {

    public final int code;

    /** The body, or null when it was not read. */
    public final byte[] body;

    public HttpResponse(int code, byte[] body) {
        this.code = code;
        this.body = body;
    }
}
