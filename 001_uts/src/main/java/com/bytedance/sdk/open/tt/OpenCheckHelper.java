/*
 * Decides which installed target app can take an open-API request. getCheckHelpers turns an invoke
 * strategy into an ordered list of helpers, one per resolved config, and callers try each helper
 * in turn with isAppInstalled and isAppSupportAPI. Those checks combine the config's ability flags
 * with AppUtil's version check on the resolved activity; auth also adds a signature check. The
 * only per-helper state is shareActivity, which a type 2 check can set. After that, getActivity(2)
 * returns it, so the order of isAppSupportAPI and getActivity calls matters.
 */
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
 * a given API version. After findExportedShareActivity() succeeds it also holds the share activity
 * that was found.
 */
public class OpenCheckHelper {
    private final Context context;
    private final OpenAppConfig config;
    /**
     * Null until findExportedShareActivity() finds an exported share activity. Once set,
     * getActivity(2) returns it ahead of the config and the default.
     */
    private String shareActivity = null;

    /**
     * These suffixes are public and not final, so getDefaultActivity(type) builds its names from
     * whatever values they hold when it is called.
     */
    public static String authorizeActivitySuffix = ".openauthorize.AwemeAuthorizedActivity";
    public static String shareActivitySuffix = ".share.SystemShareActivity";
    public static String shareToContactsActivitySuffix = ".openshare.ShareToContactsActivity";
    public static String commonAbilityActivitySuffix = ".openability.CommonAbilityActivity";
    public static String openCameraActivitySuffix = ".opensdk.OpenCameraActivity";

    /**
     * These are full class names inside the lite package, not suffixes, so they are used as they
     * stand.
     */
    private static final String[] LITE_SHARE_ACTIVITIES = {
            "com.ss.android.ugc.aweme.share.SystemShareActivity",
            "com.ss.android.ugc.aweme.opensdk.share.SystemShareActivity"
    };

    /**
     * Neither argument is checked. Every instance method except getSignature dereferences config,
     * and the install and activity probes also need a non-null context.
     */
    public OpenCheckHelper(Context context, OpenAppConfig config) {
        this.config = config;
        this.context = context;
    }


    /**
     * A null context, an unknown strategy, or names that OpenAppConfigRegistry.getConfig resolves
     * to null all give an empty list. A null strategy is treated as AUTO.
     */
    public static ArrayList<OpenCheckHelper> getCheckHelpers(Context context, CommonConstants.InvokeStrategy strategy) {
        if (context == null) {
            return new ArrayList<>();
        }
        // 未指定策略时使用 AUTO
        if (strategy == null) {
            strategy = CommonConstants.InvokeStrategy.AUTO;
        }

        OpenAppConfigRegistry registry = OpenAppConfigRegistry.getInstance();
        // The order in which configs are added here is the order in which callers try them, since
        // the loop below keeps it.
        ArrayList<OpenAppConfig> tempConfigs = new ArrayList<>();
        switch (strategy) {
            case AUTO: {
                // Sorts a copy, so the registry's own list keeps its order.
                ArrayList<OpenAppConfig> configs = new ArrayList<OpenAppConfig>(registry.configs);
                // 按 order 升序排序，数值越小越靠前
                Collections.sort(configs, new Comparator<OpenAppConfig>() {
                    @Override
                    public int compare(OpenAppConfig o1, OpenAppConfig o2) {
                        // Compares by difference: with order values 1 and 3 it returns -2, so 1 comes
                        // first. The values must stay close enough that the subtraction cannot
                        // overflow int.
                        return o1.order - o2.order;
                    }
                });
                // With the registry as built, orders 1, 2 and 3 give douyin, then douyinLite, then
                // dyhts.
                tempConfigs.addAll(configs);
                break;
            }

            // The fixed-name cases add names in the order written, so DOUYIN_AND_HOTSOON tries
            // douyin before dyhts.
            case DOUYIN_ONLY:
                tempConfigs.add(OpenAppConfigRegistry.getConfig("douyin"));
                break;
            case LITE_ONLY:
                tempConfigs.add(OpenAppConfigRegistry.getConfig("douyinLite"));
                break;
            case HOTSOON_ONLY:
                tempConfigs.add(OpenAppConfigRegistry.getConfig("dyhts"));
                break;
            case DOUYIN_AND_LITE:
                tempConfigs.add(OpenAppConfigRegistry.getConfig("douyin"));
                tempConfigs.add(OpenAppConfigRegistry.getConfig("douyinLite"));
                break;
            case DOUYIN_AND_HOTSOON:
                tempConfigs.add(OpenAppConfigRegistry.getConfig("douyin"));
                tempConfigs.add(OpenAppConfigRegistry.getConfig("dyhts"));
                break;
            case LITE_AND_HOTSOON:
                tempConfigs.add(OpenAppConfigRegistry.getConfig("douyinLite"));
                tempConfigs.add(OpenAppConfigRegistry.getConfig("dyhts"));
                break;
            case SEARCH_ONLY:
                tempConfigs.add(OpenAppConfigRegistry.getConfig("douyinSearch"));
                break;
            case SELECT_ONLY:
                tempConfigs.add(OpenAppConfigRegistry.getConfig("douyinSelect"));
                break;
            case MAYA_ONLY:
                tempConfigs.add(OpenAppConfigRegistry.getConfig("douyinMaya"));
                break;
            default:
                break;
        }
        ArrayList<OpenCheckHelper> checkHelpers = new ArrayList<>();
        // Null configs are skipped, so the list can be shorter than the names requested.
        for (OpenAppConfig config : tempConfigs) {
            if (config != null) {
                checkHelpers.add(new OpenCheckHelper(context, config));
            }
        }
        return checkHelpers;
    }

    /**
     * Uses the config's signature when it is non-empty, otherwise the built-in default.
     */
    private String getSignature() {
        if (config != null && !TextUtils.isEmpty(config.signature)) {
            LogUtils.debugIn("OpenCheckHelper", "use config signature=" + config.signature);
            return config.signature;
        }
        return "aea615ab910015038f73c47e45d21466";
    }


    /**
     * Needs the configured package to be installed, but always probes the fixed lite package. The
     * first exported match in LITE_SHARE_ACTIVITIES order is stored in shareActivity.
     */
    private boolean findExportedShareActivity() {
        // 在抖音极速版中查找已导出的分享Activity
        if (!isAppInstalled()) {
            return false;
        }
        for (String activity : LITE_SHARE_ACTIVITIES) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.ss.android.ugc.aweme.lite", activity));
            // resolveActivityInfo returns null when no activity with that component is installed.
            // An activity that is present but not exported is skipped as well, and the loop goes
            // on to the next name.
            ActivityInfo componentResolveInfo = intent.resolveActivityInfo(context.getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
            if (componentResolveInfo != null && componentResolveInfo.exported) {
                // Stored on this helper only, so later getActivity(2) calls on the same instance
                // return this name.
                shareActivity = activity;
                return true;
            }
        }
        return false;
    }

    private boolean validateSignature() {
        // Checks the installed package's signature against getSignature().
        return SignatureUtils.validateSign(context, getPackageName(), getSignature());
    }

    public boolean isAppInstalled() {
        // Only checks the package. Abilities and versions are left to isAppSupportAPI.
        return AppUtil.isAppInstalled(context, config.packageName);
    }

    public String getPackageName() {
        return config.packageName;
    }

    /**
     * 第三方App是否支持指定Type
     *
     * @param type 能力类型
     */
    public boolean isAppSupportType(int type) {
        //抖音是否支持type能力
        if (config.status != 1) {
            return false;
        }
        // A type with no entry in the config counts as unsupported.
        OpenAppConfig.Ability target = config.getAbility(type);
        return target != null && target.supported == 1;
    }

    /**
     * 当前选定的第三方App是否支持OpenApi的指定功能
     *
     * @param type 能力类型
     * @param apiVersion version
     */
    public boolean isAppSupportAPI(int type, int apiVersion) {
        if (!isAppSupportType(type)) {
            return false;
        }
        // Takes the higher of the caller's and the config's minimum: apiVersion 2 with config
        // minVersion 3 gives 3. getAbility(type) is non-null here because isAppSupportType(type)
        // returned true.
        int miniVersion = Math.max(apiVersion, config.getAbility(type).minVersion);
        // Types 3 to 5 take the same plain version check as ordinary type 2 calls. Any type
        // outside 1 to 5 returns false here, even if the config lists an ability for it.
        switch (type) {
            case 1:
                // Auth also requires the signature to match.
                return AppUtil.isAppSupportAPI(context, getPackageName(), getActivity(type), miniVersion) && validateSignature();
            case 2:
                // For these three share versions the config's minVersion is checked instead of
                // miniVersion.
                if (apiVersion == 10003 || apiVersion == 10007 || apiVersion == 10008) {
                    boolean isAppSupportAPI =
                            AppUtil.isAppSupportAPI(context, getPackageName(), getActivity(type), config.getAbility(type).minVersion);
                    // isAppSupportAPI was computed before findExportedShareActivity() runs, so on a
                    // first call it used the config or default activity, not the one
                    // findExportedShareActivity() stores. With a config minimum of 1, only the
                    // exported activity matters.
                    if (apiVersion == 10003 && TextUtils.equals(getName(), "douyinLite")) {
                        if (config.getAbility(type).minVersion == 1) {
                            // Here the exported-activity probe alone decides the answer. A true
                            // result also redirects every later getActivity(2) call on this
                            // helper.
                            return findExportedShareActivity();
                        } else {
                            return findExportedShareActivity() && isAppSupportAPI;
                        }
                    } else {
                        // Also requires auth support at apiVersion minus 10000: 10007 checks
                        // version 7 on the auth activity.
                        boolean isAppSupportAuth = AppUtil.isAppSupportAPI(context, getPackageName(), getActivity(1), apiVersion - 10000);
                        return isAppSupportAuth && isAppSupportAPI;
                    }
                }
                // Other share versions use the combined minimum. For example, apiVersion 1 with
                // minVersion 1 checks version 1 and never calls the probe.
                return AppUtil.isAppSupportAPI(context, getPackageName(), getActivity(type), miniVersion);
            case 3:
                return AppUtil.isAppSupportAPI(context, getPackageName(), getActivity(type), miniVersion);
            case 4:
                return AppUtil.isAppSupportAPI(context, getPackageName(), getActivity(type), miniVersion);
            case 5:
                return AppUtil.isAppSupportAPI(context, getPackageName(), getActivity(type), miniVersion);
            default:
                return false;
        }
    }

    public String getName() {
        return config.name;
    }

    /**
     * Resolution order: the stored type 2 activity, then the config's activity, then the default
     * from getDefaultActivity(type).
     */
    public String getActivity(int type) {
        // Only type 2 can be overridden by the probe. All other types go straight to the config.
        if (type == 2 && !TextUtils.isEmpty(shareActivity)) {
            return shareActivity;
        }
        OpenAppConfig.Ability target = config.getAbility(type);
        // Every registry entry has an empty activity string, so configs as built always fall
        // through to getDefaultActivity.
        if (target != null && !TextUtils.isEmpty(target.activity)) {
            return target.activity;
        }
        return getDefaultActivity(type);
    }

    /**
     * Unknown types return "". For example, type 1 gives "com.ss.android.ugc.aweme" followed by
     * authorizeActivitySuffix.
     */
    public static String getDefaultActivity(int type) {
        // The package prefix is fixed, so every config that falls through gets the same activity
        // name for a given type.
        switch (type) {
            case 1:
                return "com.ss.android.ugc.aweme" + authorizeActivitySuffix;
            case 2:
                return "com.ss.android.ugc.aweme" + shareActivitySuffix;
            case 3:
                return "com.ss.android.ugc.aweme" + shareToContactsActivitySuffix;
            case 4:
                return "com.ss.android.ugc.aweme" + openCameraActivitySuffix;
            case 5:
                return "com.ss.android.ugc.aweme" + commonAbilityActivitySuffix;
            default:
                break;
        }
        return "";
    }
}
