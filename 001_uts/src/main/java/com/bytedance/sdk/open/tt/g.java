package com.bytedance.sdk.open.tt;

import java.util.HashMap;
import java.util.Map;

/**
 * One target app's config: a is 1 when the app may be used, c its name, d its place in AUTO order
 * (ascending), e its package, f its signature MD5 (empty for the default) and b its abilities by
 * type.
 */
public class g {
    public int a = 1;
    final Map<Integer, a> b = new HashMap<>();
    public String c;
    public int d;
    public String e;
    public String f = "";

    public g(String name, int order, String packageName) {
        this.c = name;
        this.d = order;
        this.e = packageName;
    }

    /** The ability entry of a type, or null when the app has none. */
    public a a(int type) {
        return b.get(type);
    }

    /** One ability: a is 1 when supported, e its activity (empty for the default), f the least API version. */
    public static class a {
        public int a;
        public String e;
        public int f;

        public a(int supported, String activity, int minVersion) {
            this.a = supported;
            this.e = activity;
            this.f = minVersion;
        }
    }
}
