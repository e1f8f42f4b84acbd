// Stand-in for the Douyin open SDK core (not served): the SDK's settings, one JSON text per key,
// read with Gson. The SDK fetches them from its server; here setValue stores them.
package com.bytedance.sdk.open.aweme.commonbase.settings;

import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpenSettingsManager {
    private static final OpenSettingsManager INSTANCE = new OpenSettingsManager();

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    public static OpenSettingsManager inst() {
        return INSTANCE;
    }

    /** Stores the JSON text of a key; null removes it. */
    public void setValue(String key, String json) {
        if (json == null) {
            values.remove(key);
        } else {
            values.put(key, json);
        }
    }

    /** The stored value of the key, or the default when it is absent or not valid JSON for type. */
    public <T> T getValueDefault(String key, Class<T> type, T defaultValue) {
        String json = values.get(key);
        if (json == null) {
            return defaultValue;
        }
        try {
            T value = gson.fromJson(json, type);
            return value != null ? value : defaultValue;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
