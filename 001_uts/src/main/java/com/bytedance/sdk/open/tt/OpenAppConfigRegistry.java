/*
 * Keeps one process-wide list of target app configs, built once when the class loads, in insertion
 * order. getConfig searches that list by name, and OpenCheckHelper copies and sorts it for the
 * AUTO strategy.
 */
package com.bytedance.sdk.open.tt;

import java.util.ArrayList;
import java.util.List;

/**
 * The target app configs that OpenCheckHelper chooses from: douyin, douyinLite and dyhts
 * (hotsoon), each with the abilities 1-5 on their default activities from API version 1.
 */
public class OpenAppConfigRegistry {
    private static final OpenAppConfigRegistry INSTANCE = new OpenAppConfigRegistry();

    /**
     * The list is public and mutable. getConfig and getCheckHelpers both read whatever the list
     * holds when they run, including entries added later.
     */
    public final List<OpenAppConfig> configs = new ArrayList<>();

    private OpenAppConfigRegistry() {
        configs.add(config("douyin", 1, "com.ss.android.ugc.aweme"));
        configs.add(config("douyinLite", 2, "com.ss.android.ugc.aweme.lite"));
        configs.add(config("dyhts", 3, "com.ss.android.ugc.live"));
    }

    private static OpenAppConfig config(String name, int order, String packageName) {
        OpenAppConfig config = new OpenAppConfig(name, order, packageName);
        // Every config gets the same five entries, so the registry by itself never leaves an
        // ability type between 1 and 5 unsupported.
        for (int type = 1; type <= 5; type++) {
            config.abilities.put(type, new OpenAppConfig.Ability(1, "", 1));
        }
        return config;
    }

    public static OpenAppConfigRegistry getInstance() {
        return INSTANCE;
    }

    /** The config of that name, or null when there is none. */
    public static OpenAppConfig getConfig(String name) {
        for (OpenAppConfig config : getInstance().configs) {
            // When names repeat, the first match in list order wins. A null name never matches,
            // because equals is called on the stored name.
            if (config.name.equals(name)) {
                return config;
            }
        }
        return null;
    }
}
