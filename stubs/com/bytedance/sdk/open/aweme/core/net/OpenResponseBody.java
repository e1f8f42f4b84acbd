// Stand-in for the Douyin open SDK core (not served): a response body over its open stream.
package com.bytedance.sdk.open.aweme.core.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class OpenResponseBody {
    private final String contentType;
    private final long contentLength;
    private final InputStream stream;

    public OpenResponseBody(String contentType, long contentLength, InputStream stream) {
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.stream = stream;
    }

    /** Reads the whole stream as UTF-8 JSON and closes it; null when it is not a JSON object. */
    public JSONObject jsonBody() {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
