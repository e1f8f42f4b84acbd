// Replacement for the Tencent CLS Android SDK (not served): it keeps the tracked log items and
// posts them as JSON, signed with the current credential, to
// <endpoint>/structuredlog?topic_id=<topic> on flush and every flush interval. An endpoint
// without a scheme is reached over https. A failed upload keeps its items for the next one.
package com.tencentcloudapi.cls.android;

import android.content.Context;
import android.util.Log;

import com.tencentcloudapi.cls.android.producer.common.LogItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ClsDataAPI {
    private static final String TAG = "ClsDataAPI";
    private static ClsDataAPI instance;

    private final ClsConfigOptions options;
    private final List<LogItem> pending = new ArrayList<>();
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "cls-sender");
        thread.setDaemon(true);
        return thread;
    });

    private ClsDataAPI(ClsConfigOptions options) {
        this.options = options;
        sender.scheduleWithFixedDelay(this::send, options.flushIntervalMs, options.flushIntervalMs,
                TimeUnit.MILLISECONDS);
    }

    public static synchronized ClsDataAPI startWithConfigOptions(Context context, ClsConfigOptions options) {
        if (instance != null) {
            instance.flush();
            instance.sender.shutdown();
        }
        instance = new ClsDataAPI(options);
        return instance;
    }

    public static synchronized ClsDataAPI sharedInstance(Context context) {
        if (instance == null) {
            throw new IllegalStateException("ClsDataAPI is not started");
        }
        return instance;
    }

    public void trackLog(LogItem item) {
        synchronized (pending) {
            pending.add(item);
        }
    }

    public void flush() {
        sender.execute(this::send);
    }

    private void send() {
        List<LogItem> batch;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        try {
            upload(batch);
        } catch (IOException | JSONException | java.security.GeneralSecurityException error) {
            if (options.logEnabled) {
                Log.w(TAG, "upload failed, kept " + batch.size() + " items", error);
            }
            synchronized (pending) {
                pending.addAll(0, batch);
            }
        }
    }

    private void upload(List<LogItem> batch) throws IOException, JSONException, java.security.GeneralSecurityException {
        JSONArray logs = new JSONArray();
        for (LogItem item : batch) {
            logs.put(new JSONObject().put("time", item.time).put("contents", new JSONObject(item.contents)));
        }
        byte[] body = new JSONObject().put("topic_id", options.topicId).put("logs", logs).toString()
                .getBytes(StandardCharsets.UTF_8);
        String base = options.endpoint.contains("://") ? options.endpoint : "https://" + options.endpoint;
        URL url = new URL(base + "/structuredlog?topic_id=" + URLEncoder.encode(options.topicId, "UTF-8"));
        Credential credential = options.credential;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(credential.getSecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder signature = new StringBuilder();
        for (byte b : mac.doFinal(body)) {
            signature.append(String.format("%02x", b));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The batch goes up as a JSON body here, whereas the CLS service's structuredlog
            // upload takes a protobuf body (application/x-protobuf).
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", credential.getSecretId() + ":" + signature);
            connection.setRequestProperty("X-Cls-Token", credential.getToken());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
        } finally {
            connection.disconnect();
        }
    }
}
