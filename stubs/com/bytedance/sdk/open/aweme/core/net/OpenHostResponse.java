// Stand-in for the Douyin open SDK core (not served): the network service's answer; code -1 with
// a throwable when the call failed.
package com.bytedance.sdk.open.aweme.core.net;

public class OpenHostResponse {
    private final int code;
    private final String message;
    private final String url;
    private final OpenNetHeaders headers;
    private final OpenResponseBody body;
    private final Throwable throwable;

    public OpenHostResponse(int code, String message, String url, OpenNetHeaders headers,
                            OpenResponseBody body, Throwable throwable) {
        this.code = code;
        this.message = message;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.throwable = throwable;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public OpenNetHeaders getHeaders() {
        return headers;
    }

    public OpenResponseBody getBody() {
        return body;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
