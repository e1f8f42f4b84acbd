package com.bytedance.sdk.open.tt;

import java.util.ArrayList;
import java.util.List;

/**
 * The target app configs that h chooses from: douyin, douyinLite and dyhts (hotsoon), each with
 * the abilities 1-5 on their default activities from API version 1.
 */
public class i {
    private static final i INSTANCE = new i();

    public final List<g> a = new ArrayList<>();

    private i() {
        a.add(config("douyin", 1, "com.ss.android.ugc.aweme"));
        a.add(config("douyinLite", 2, "com.ss.android.ugc.aweme.lite"));
        a.add(config("dyhts", 3, "com.ss.android.ugc.live"));
    }

    private static g config(String name, int order, String packageName) {
        g config = new g(name, order, packageName);
        for (int type = 1; type <= 5; type++) {
            config.b.put(type, new g.a(1, "", 1));
        }
        return config;
    }

    public static i d() {
        return INSTANCE;
    }

    /** The config of that name, or null when there is none. */
    public static g a(String name) {
        for (g config : d().a) {
            if (config.c.equals(name)) {
                return config;
            }
        }
        return null;
    }
}
