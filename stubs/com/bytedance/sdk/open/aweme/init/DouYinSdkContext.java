// Stand-in for the Douyin open SDK core (not served): the SDK's context, holding the app's client
// key and the services the app registers (image, network, event), looked up by their interface.
package com.bytedance.sdk.open.aweme.init;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DouYinSdkContext {
    private static final DouYinSdkContext INSTANCE = new DouYinSdkContext();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private volatile String clientKey;

    public static DouYinSdkContext inst() {
        return INSTANCE;
    }

    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    /** Registers the app's implementation of a service interface, replacing an earlier one. */
    public <T> void registerService(Class<T> type, T service) {
        services.put(type, service);
    }

    /** The registered implementation of the interface, or null. */
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}
