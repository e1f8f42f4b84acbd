// Stand-in for the Douyin open SDK core (not served): runs a request on the registered
// OpenNetworkService (code -1 when none is registered).
package com.bytedance.sdk.open.aweme.commonbase.net;

import android.content.Context;

import com.bytedance.sdk.open.aweme.core.OpenNetworkService;
import com.bytedance.sdk.open.aweme.core.net.OpenHostRequest;
import com.bytedance.sdk.open.aweme.core.net.OpenHostResponse;
import com.bytedance.sdk.open.aweme.core.net.OpenNetHeaders;
import com.bytedance.sdk.open.aweme.init.DouYinSdkContext;

public class OpenNetworkManager {
    private OpenNetworkManager() {
    }

    public static OpenNetworkManager with(Context context) {
        return new OpenNetworkManager();
    }

    public OpenHostResponse execute(OpenHostRequest request) {
        OpenNetworkService service = DouYinSdkContext.inst().getService(OpenNetworkService.class);
        if (service == null) {
            return new OpenHostResponse(-1, "no OpenNetworkService registered", request.getUrl(),
                    OpenNetHeaders.empty, null, new IllegalStateException("no OpenNetworkService registered"));
        }
        return service.newCall(request).execute();
    }
}
