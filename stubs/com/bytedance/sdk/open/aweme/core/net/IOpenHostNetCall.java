// Stand-in for the Douyin open SDK core (not served): one call made by the network service.
package com.bytedance.sdk.open.aweme.core.net;

public interface IOpenHostNetCall {
    OpenHostResponse execute();

    OpenHostRequest getRequest();

    void cancel();
}
