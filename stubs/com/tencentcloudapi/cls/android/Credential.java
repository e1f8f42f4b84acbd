// Replacement for the Tencent CLS Android SDK (not served): the temporary credential that signs
// each upload; the setters swap it on a running client.
package com.tencentcloudapi.cls.android;

public class Credential {
    private volatile String secretId;
    private volatile String secretKey;
    private volatile String token;

    public Credential(String secretId, String secretKey, String token) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.token = token;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setToken(String token) {
        this.token = token;
    }

    String getSecretId() {
        return secretId;
    }

    String getSecretKey() {
        return secretKey;
    }

    String getToken() {
        return token;
    }
}
