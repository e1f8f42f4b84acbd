// Replacement for the Tencent CLS Android SDK (not served): where the logs go and how often.
package com.tencentcloudapi.cls.android;

public class ClsConfigOptions {
    final String endpoint;
    final String topicId;
    final Credential credential;
    boolean logEnabled;
    int flushIntervalMs = 3000;

    public ClsConfigOptions(String endpoint, String topicId, Credential credential) {
        this.endpoint = endpoint;
        this.topicId = topicId;
        this.credential = credential;
    }

    public void enableLog(boolean enabled) {
        logEnabled = enabled;
    }

    public void setFlushInterval(int milliseconds) {
        flushIntervalMs = milliseconds;
    }
}
