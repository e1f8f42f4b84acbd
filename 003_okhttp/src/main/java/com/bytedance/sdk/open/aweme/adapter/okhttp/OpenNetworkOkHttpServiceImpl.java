/*
 * Adapts the SDK's network service to OkHttp: each OpenHostRequest becomes an OpenOkHttpNetCall,
 * and all calls share one OkHttpClient that is built on the first request.
 */
package com.bytedance.sdk.open.aweme.adapter.okhttp;

import com.bytedance.sdk.open.aweme.core.OpenNetworkService;
import com.bytedance.sdk.open.aweme.core.net.IOpenHostNetCall;
import com.bytedance.sdk.open.aweme.core.net.OpenHostRequest;

import okhttp3.OkHttpClient;

public class OpenNetworkOkHttpServiceImpl implements OpenNetworkService {

    private OkHttpClient mOkHttpClient = null;

    @Override
    public IOpenHostNetCall newCall(OpenHostRequest request) {
        if (mOkHttpClient == null) {
            // Built with default builder settings, then reused by every later call.
            mOkHttpClient = new OkHttpClient.Builder().build();
        }
        return new OpenOkHttpNetCall(mOkHttpClient, request);
    }
}
