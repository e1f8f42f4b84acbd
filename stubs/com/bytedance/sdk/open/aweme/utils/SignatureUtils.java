// Stand-in for the Douyin open SDK core (not served): whether an installed package is signed with
// a certificate of the given MD5 (hex, any case).
package com.bytedance.sdk.open.aweme.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class SignatureUtils {
    @SuppressWarnings("deprecation")
    public static boolean validateSign(Context context, String packageName, String md5) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures == null ? new Signature[0] : signatures) {
                if (Md5Utils.hexDigest(signature.toByteArray()).equalsIgnoreCase(md5)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: not valid
        }
        return false;
    }
}
