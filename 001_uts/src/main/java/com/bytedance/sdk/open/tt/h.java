package com.bytedance.sdk.open.tt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bytedance.sdk.open.aweme.CommonConstants;
import com.bytedance.sdk.open.aweme.utils.AppUtil;
import com.bytedance.sdk.open.aweme.utils.LogUtils;
import com.bytedance.sdk.open.aweme.utils.SignatureUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Wraps one target app's config and answers whether that installed app supports an ability type at
 * a given API version. After e() succeeds it also holds the share activity that was found.
 */
public class h {
    private final Context b_3;
    private final g a;
    /**
     * Null until e() finds an exported share activity. Once set, c(2) returns it ahead of the
     * config and the default.
     */
    private String c = null;

    /**
     * These suffixes are public and not final, so b(type) builds its names from whatever values
     * they hold when it is called.
     */
    public static String d = ".openauthorize.AwemeAuthorizedActivity";
    public static String e = ".share.SystemShareActivity";
    public static String f = ".openshare.ShareToContactsActivity";
    public static String g = ".openability.CommonAbilityActivity";
    public static String h_3 = ".opensdk.OpenCameraActivity";

    private static final String[] i_3 = {
            "com.ss.android.ugc.aweme.share.SystemShareActivity",
            "com.ss.android.ugc.aweme.opensdk.share.SystemShareActivity"
    };

    public h(Context context, g config) {
        this.a = config;
        this.b_3 = context;
    }


    /**
     * A null context, an unknown strategy, or names that i.a resolves to null all give an empty
     * list. A null strategy is treated as AUTO.
     */
    public static ArrayList<h> a(Context context, CommonConstants.InvokeStrategy strategy) {
        if (context == null) {
            return new ArrayList<>();
        }
        // 未指定策略时使用 AUTO
        if (strategy == null) {
            strategy = CommonConstants.InvokeStrategy.AUTO;
        }

        i registry = i.d();
        ArrayList<g> tempConfigs = new ArrayList<>();
        switch (strategy) {
            case AUTO: {
                // Sorts a copy, so the registry's own list keeps its order.
                ArrayList<g> configs = new ArrayList<g>(registry.a);
                // 按 d 升序排序，数值越小越靠前
                Collections.sort(configs, new Comparator<g>() {
                    @Override
                    public int compare(g o1, g o2) {
                        // Compares by difference: with d values 1 and 3 it returns -2, so 1 comes
                        // first. The values must stay close enough that the subtraction cannot
                        // overflow int.
                        return o1.d - o2.d;
                    }
                });
                tempConfigs.addAll(configs);
                break;
            }

            case DOUYIN_ONLY:
                tempConfigs.add(i.a("douyin"));
                break;
            case LITE_ONLY:
                tempConfigs.add(i.a("douyinLite"));
                break;
            case HOTSOON_ONLY:
                tempConfigs.add(i.a("dyhts"));
                break;
            case DOUYIN_AND_LITE:
                tempConfigs.add(i.a("douyin"));
                tempConfigs.add(i.a("douyinLite"));
                break;
            case DOUYIN_AND_HOTSOON:
                tempConfigs.add(i.a("douyin"));
                tempConfigs.add(i.a("dyhts"));
                break;
            case LITE_AND_HOTSOON:
                tempConfigs.add(i.a("douyinLite"));
                tempConfigs.add(i.a("dyhts"));
                break;
            case SEARCH_ONLY:
                tempConfigs.add(i.a("douyinSearch"));
                break;
            case SELECT_ONLY:
                tempConfigs.add(i.a("douyinSelect"));
                break;
            case MAYA_ONLY:
                tempConfigs.add(i.a("douyinMaya"));
                break;
            default:
                break;
        }
        ArrayList<h> checkHelpers = new ArrayList<>();
        // Null configs are skipped, so the list can be shorter than the names requested.
        for (g config : tempConfigs) {
            if (config != null) {
                checkHelpers.add(new h(context, config));
            }
        }
        return checkHelpers;
    }

    /**
     * Uses the config's signature when it is non-empty, otherwise the built-in default.
     */
    private String b() {
        if (a != null && !TextUtils.isEmpty(a.f)) {
            LogUtils.debugIn("OpenCheckHelper", "use config signature=" + a.f);
            return a.f;
        }
        return "aea615ab910015038f73c47e45d21466";
    }


    /**
     * Needs the configured package to be installed, but always probes the fixed lite package. The
     * first exported match in i_3 order is stored in c.
     */
    private boolean e() {
        // 在抖音极速版中查找已导出的分享Activity
        if (!d()) {
            return false;
        }
        for (String activity : i_3) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.ss.android.ugc.aweme.lite", activity));
            ActivityInfo componentResolveInfo = intent.resolveActivityInfo(b_3.getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
            if (componentResolveInfo != null && componentResolveInfo.exported) {
                c = activity;
                return true;
            }
        }
        return false;
    }

    private boolean f() {
        // Checks the installed package's signature against b().
        return SignatureUtils.validateSign(b_3, a(), b());
    }

    public boolean d() {
        return AppUtil.isAppInstalled(b_3, a.e);
    }

    public String a() {
        return a.e;
    }

    /**
     * 第三方App是否支持指定Type
     *
     * @param type 能力类型
     */
    public boolean a(int type) {
        //抖音是否支持type能力
        if (a.a != 1) {
            return false;
        }
        // A type with no entry in the config counts as unsupported.
        g.a target = a.a(type);
        return target != null && target.a == 1;
    }

    /**
     * 当前选定的第三方App是否支持OpenApi的指定功能
     *
     * @param type 能力类型
     * @param apiVersion version
     */
    public boolean a(int type, int apiVersion) {
        if (!a(type)) {
            return false;
        }
        // Takes the higher of the caller's and the config's minimum: apiVersion 2 with config f 3
        // gives 3. a.a(type) is non-null here because a(type) returned true.
        int miniVersion = Math.max(apiVersion, a.a(type).f);
        switch (type) {
            case 1:
                // Auth also requires the signature to match.
                return AppUtil.isAppSupportAPI(b_3, a(), c(type), miniVersion) && f();
            case 2:
                // For these three share versions the config minimum f is checked instead of
                // miniVersion.
                if (apiVersion == 10003 || apiVersion == 10007 || apiVersion == 10008) {
                    boolean isAppSupportAPI =
                            AppUtil.isAppSupportAPI(b_3, a(), c(type), a.a(type).f);
                    // isAppSupportAPI was computed before e() runs, so on a first call it used the
                    // config or default activity, not the one e() stores. With a config minimum of
                    // 1, only the exported activity matters.
                    if (apiVersion == 10003 && TextUtils.equals(c(), "douyinLite")) {
                        if (a.a(type).f == 1) {
                            return e();
                        } else {
                            return e() && isAppSupportAPI;
                        }
                    } else {
                        // Also requires auth support at apiVersion minus 10000: 10007 checks
                        // version 7 on the auth activity.
                        boolean isAppSupportAuth = AppUtil.isAppSupportAPI(b_3, a(), c(1), apiVersion - 10000);
                        return isAppSupportAuth && isAppSupportAPI;
                    }
                }
                return AppUtil.isAppSupportAPI(b_3, a(), c(type), miniVersion);
            case 3:
                return AppUtil.isAppSupportAPI(b_3, a(), c(type), miniVersion);
            case 4:
                return AppUtil.isAppSupportAPI(b_3, a(), c(type), miniVersion);
            case 5:
                return AppUtil.isAppSupportAPI(b_3, a(), c(type), miniVersion);
            default:
                return false;
        }
    }

    public String c() {
        return a.c;
    }

    /**
     * Resolution order: the stored type 2 activity, then the config's activity, then the default
     * from b(type).
     */
    public String c(int type) {
        if (type == 2 && !TextUtils.isEmpty(c)) {
            return c;
        }
        g.a target = a.a(type);
        if (target != null && !TextUtils.isEmpty(target.e)) {
            return target.e;
        }
        return b(type);
    }

    /**
     * Unknown types return "". For example, type 1 gives "com.ss.android.ugc.aweme" followed by d.
     */
    public static String b(int type) {
        switch (type) {
            case 1:
                return "com.ss.android.ugc.aweme" + d;
            case 2:
                return "com.ss.android.ugc.aweme" + e;
            case 3:
                return "com.ss.android.ugc.aweme" + f;
            case 4:
                return "com.ss.android.ugc.aweme" + h_3;
            case 5:
                return "com.ss.android.ugc.aweme" + g;
            default:
                break;
        }
        return "";
    }
}
