/*
 * Holds one target app's settings as plain mutable data. OpenAppConfigRegistry creates the
 * instances and fills their abilities, and OpenCheckHelper reads status, packageName, signature
 * and each type's Ability to decide whether a request can go to that app.
 */
package com.bytedance.sdk.open.tt;

import java.util.HashMap;
import java.util.Map;

/**
 * One target app's config: status is 1 when the app may be used, name its name, order its place
 * in AUTO order (ascending), packageName its package, signature its signature MD5 (empty for the
 * default) and abilities its abilities by type.
 */
public class OpenAppConfig {
    public int status = 1;
    /**
     * Keyed by ability type. The map is package-private, so only code in this package adds
     * entries, as the registry's config() does.
     */
    final Map<Integer, Ability> abilities = new HashMap<>();
    public String name;
    public int order;
    public String packageName;
    public String signature = "";

    public OpenAppConfig(String name, int order, String packageName) {
        this.name = name;
        this.order = order;
        this.packageName = packageName;
    }

    /** The ability entry of a type, or null when the app has none. */
    public Ability getAbility(int type) {
        return abilities.get(type);
    }

    /**
     * One ability: supported is 1 when supported, activity its activity (empty for the default),
     * minVersion the least API version.
     */
    public static class Ability {
        public int supported;
        public String activity;
        public int minVersion;

        public Ability(int supported, String activity, int minVersion) {
            this.supported = supported;
            this.activity = activity;
            this.minVersion = minVersion;
        }
    }
}
