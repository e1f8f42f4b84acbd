// Stand-in for the uni-app host's JS helpers (the host is not served).
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public final class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 9;

    private JSUtil() {}

    /** A JS value: the text quoted as a string, or as is when it already is a JS value. */
    public static String wrapJsVar(String value, boolean isString) {
        return isString ? JSONObject.quote(value) : value;
    }

    public static void execCallback(IWebview webview, String callbackId, String message, int status,
            boolean isJson, boolean keepCallback) {
        webview.deliverCallback(callbackId, isJson ? message : JSONObject.quote(message), status, keepCallback);
    }
}
