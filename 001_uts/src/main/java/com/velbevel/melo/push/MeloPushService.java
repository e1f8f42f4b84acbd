/*
 * Keeps the inherited push transport started at most once until it is stopped, and shows the
 * Android 13+ notification prompt at most once per app data. onStart may ask for
 * POST_NOTIFICATIONS, then calls ensureTransport, which starts the parent with
 * NO_NEED_REQUEST_PERMISSION in place of the caller's permissions. Client-info calls restart the
 * transport if needed and re-read the client id. The async variant waits on the main thread for an
 * id via a preferences listener or a 15-second timeout. onStop clears started at once, then on the
 * main thread fails pending requests and stops the parent only if nothing restarted it.
 */
package com.velbevel.melo.push;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.util.JSUtil;
import io.dcloud.feature.aps.AbsPushService;
import io.dcloud.feature.unipush.GTPushService;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MeloPushService extends GTPushService {
    private static final String PERMISSION_STORE = "melo_notification_permission";
    private static final String REQUESTED = "startup_requested";
    /**
     * Static, so every instance shares one lock for starting and for the final stop check.
     */
    private static final Object PERMISSION_LOCK = new Object();

    /**
     * onStop clears this at once, outside the lock; a start made before its posted stop runs keeps
     * the transport.
     */
    private volatile boolean started;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending async requests, touched only from runnables on mainHandler, so no lock is needed.
     */
    private final Set<ClientRequest> requests = new HashSet<>();

    @Override
    public void onStart(final Context context, Bundle bundle, String[] permissions) {
        // Java monitors are reentrant, so ensureTransport can take this lock again while it is
        // held here.
        synchronized (PERMISSION_LOCK) {
            if (shouldRequestAtStartup(context, permissions)) {
                // The cast holds because shouldRequestAtStartup returns false for a non-Activity
                // context. The answer is ignored, and the transport starts right after without
                // waiting for it.
                PermissionUtil.requestSystemPermissions((Activity) context,
                        new String[] { Manifest.permission.POST_NOTIFICATIONS },
                        PermissionUtil.getRequestCode(), new PermissionUtil.Request() {
                            @Override
                            public void onGranted(String permission) {}

                            @Override
                            public void onDenied(String permission) {}
                        });
            }
            ensureTransport(context, bundle);
        }
    }

    private boolean shouldRequestAtStartup(Context context, String[] permissions) {
        // Returns false without touching the stored flag when the device or target SDK is below
        // 33, the caller passed the no-request marker, or there is no Activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU
                || (permissions != null && permissions.length > 0
                        && NO_NEED_REQUEST_PERMISSION.equals(permissions[0]))
                || !(context instanceof Activity)) {
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(PERMISSION_STORE, Context.MODE_PRIVATE);
        if (preferences.getBoolean(REQUESTED, false)) {
            return false;
        }
        Activity activity = (Activity) context;
        // A grant, a rationale to show, or a recorded denial all mean the user has already seen
        // the prompt.
        boolean alreadyRequested = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED
                || activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
                || PermissionUtil.checkPermissionDenied(activity, Manifest.permission.POST_NOTIFICATIONS);
        // The flag is written even when no prompt follows, so this check passes only once. A
        // failed commit also suppresses the prompt. Example: on a fresh install targeting 33, the
        // commit succeeds and alreadyRequested is false, so it returns true. The next start
        // returns false.
        return preferences.edit().putBoolean(REQUESTED, true).commit() && !alreadyRequested;
    }

    private void ensureTransport(Context context, Bundle bundle) {
        synchronized (PERMISSION_LOCK) {
            if (started) {
                return;
            }
            super.onStart(context, bundle, new String[] { NO_NEED_REQUEST_PERMISSION });
            // Set only after super.onStart returns. If that throws, a later call tries again.
            started = true;
        }
    }

    private void refreshClient(Context context) {
        ensureTransport(context, null);
        initClientId(context);
    }

    /**
     * A null clientid becomes an empty string under both token and clientid. JSONException is
     * rethrown unchecked.
     */
    private String clientInfo() {
        JSONObject client = new JSONObject();
        try {
            client.put("id", id);
            client.put("token", clientid == null ? "" : clientid);
            client.put("clientid", clientid == null ? "" : clientid);
            client.put("appid", appid);
            client.put("appkey", appkey);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        return client.toString();
    }

    @Override
    public String getClientInfo(Context context) {
        refreshClient(context);
        return JSUtil.wrapJsVar(clientInfo(), false);
    }

    @Override
    public void getClientInfoAsync(IWebview webview, String callbackId) {
        // Posted so the set, the timeout and the listener callbacks all run on the main looper.
        mainHandler.post(() -> {
            refreshClient(webview.getContext());
            ClientRequest request = new ClientRequest(webview, callbackId);
            requests.add(request);
            request.start();
        });
    }

    @Override
    public void onStop() {
        // Cleared at once, so a later call starts the transport again.
        started = false;
        mainHandler.post(() -> {
            // Iterates over a copy because finish removes each request from requests.
            for (ClientRequest request : new HashSet<>(requests)) {
                request.finish(false);
            }
            synchronized (PERMISSION_LOCK) {
                // A start between the clear above and this runnable sets started again. In that
                // case the transport is kept.
                if (!started) {
                    super.onStop();
                }
            }
        });
    }

    /**
     * One pending async lookup. It answers its callback exactly once, on success, timeout or stop.
     */
    private final class ClientRequest implements SharedPreferences.OnSharedPreferenceChangeListener, Runnable {
        private final IWebview webview;
        private final String callbackId;
        private final SharedPreferences preferences;
        private boolean finished;

        ClientRequest(IWebview webview, String callbackId) {
            this.webview = webview;
            this.callbackId = callbackId;
            this.preferences = webview.getContext().getSharedPreferences("clientid_unipush", Context.MODE_PRIVATE);
        }

        void start() {
            // Registered before the refresh, so an id written during the refresh still triggers
            // the listener.
            preferences.registerOnSharedPreferenceChangeListener(this);
            refreshClient(webview.getContext());
            if (clientid != null && !clientid.isEmpty()) {
                finish(true);
            } else {
                // The request itself is the 15-second timeout runnable.
                mainHandler.postDelayed(this, 15000L);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (!AbsPushService.PUSH_CLIENT_ID_NAME.equals(key)) {
                return;
            }
            mainHandler.post(() -> {
                // The request may already have finished by timeout or stop before this posted
                // check runs.
                if (finished) {
                    return;
                }
                refreshClient(webview.getContext());
                if (clientid != null && !clientid.isEmpty()) {
                    finish(true);
                }
            });
        }

        @Override
        public void run() {
            refreshClient(webview.getContext());
            // On timeout, reports success only if an id has appeared by now.
            finish(clientid != null && !clientid.isEmpty());
        }

        void finish(boolean success) {
            if (finished) {
                return;
            }
            finished = true;
            // Cancels the pending timeout and the listener, so neither can call back again.
            mainHandler.removeCallbacks(this);
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            requests.remove(this);
            JSUtil.execCallback(webview, callbackId, success
                            ? clientInfo()
                            : "{\"code\":-1,\"message\":\"Push clientId unavailable\"}",
                    success ? JSUtil.OK : JSUtil.ERROR, true, false);
        }
    }
}
