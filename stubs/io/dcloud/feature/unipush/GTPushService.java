// Stand-in for the uni-app host's push service and its transport (the host and the push server
// are not served): half a second after it is started, the transport registers a client id and
// stores it in the prefs file clientid_unipush under PUSH_CLIENT_ID_NAME.
package io.dcloud.feature.unipush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;
import io.dcloud.feature.aps.AbsPushService;

import java.util.UUID;

public class GTPushService extends AbsPushService {
    public String id = "unipush";
    public String clientid;
    public String appid = "";
    public String appkey = "";
    private final Handler transport = new Handler(Looper.getMainLooper());

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("clientid_unipush", Context.MODE_PRIVATE);
    }

    public void onStart(Context context, Bundle bundle, String[] permissions) {
        SharedPreferences preferences = store(context);
        transport.postDelayed(() -> {
            if (preferences.getString(PUSH_CLIENT_ID_NAME, null) == null) {
                String registered = UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString(PUSH_CLIENT_ID_NAME, registered).apply();
            }
        }, 500);
    }

    public void initClientId(Context context) {
        clientid = store(context).getString(PUSH_CLIENT_ID_NAME, null);
    }

    public String getClientInfo(Context context) {
        initClientId(context);
        return JSUtil.wrapJsVar(clientid == null ? "" : clientid, true);
    }

    public void getClientInfoAsync(IWebview webview, String callbackId) {
        JSUtil.execCallback(webview, callbackId, getClientInfo(webview.getContext()), JSUtil.OK, false, false);
    }

    public void onStop() {
        transport.removeCallbacksAndMessages(null);
    }
}
