/*
 * Request method names by index: GET at 0, POST at 1.
 */
package com.ss.android.dypay.miniapplog.net;

public final class HttpMethods {

    public static final String[] NAMES = {"GET", "POST"};

    private HttpMethods() {
    }
}
