// Stand-in for the Douyin open SDK core (not served): a request for the network service (GET unless
// a body is posted; timeouts in milliseconds).
package com.bytedance.sdk.open.aweme.core.net;

public class OpenHostRequest {
    private final String url;
    private final String method;
    private final OpenNetHeaders headers;
    private final OpenRequestBody requestBody;
    private final boolean addHostCommonParams;
    private final long connectTimeOut = 15000;
    private final long readTimeOut = 15000;
    private final long writeTimeOut = 15000;

    private OpenHostRequest(Builder builder) {
        url = builder.url;
        method = builder.method;
        headers = builder.headers;
        requestBody = builder.requestBody;
        addHostCommonParams = builder.addHostCommonParams;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public OpenNetHeaders getHeaders() {
        return headers;
    }

    public OpenRequestBody getRequestBody() {
        return requestBody;
    }

    /** Whether the host's common parameters were asked for; this replacement has none to add. */
    public boolean isAddHostCommonParams() {
        return addHostCommonParams;
    }

    public long getConnectTimeOut() {
        return connectTimeOut;
    }

    public long getReadTimeOut() {
        return readTimeOut;
    }

    public long getWriteTimeOut() {
        return writeTimeOut;
    }

    public static class Builder {
        private final String url;
        private String method = "GET";
        private final OpenNetHeaders headers = OpenNetHeaders.empty;
        private OpenRequestBody requestBody;
        private boolean addHostCommonParams;

        public Builder(String url) {
            this.url = url;
        }

        public Builder post(OpenRequestBody body) {
            method = "POST";
            requestBody = body;
            return this;
        }

        public Builder addHostCommonParams(boolean add) {
            addHostCommonParams = add;
            return this;
        }

        public OpenHostRequest build() {
            return new OpenHostRequest(this);
        }
    }
}
