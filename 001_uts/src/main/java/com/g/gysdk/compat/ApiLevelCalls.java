/*
 * Static pass-through wrappers that call framework methods on concrete receiver types. They add no
 * checks of their own, so the platform level must be tested before each call, and any exception
 * the framework throws reaches the caller unchanged.
 */
package com.g.gysdk.compat;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ActionMode;

import com.hjq.permissions.PermissionFragment;
import com.tencent.connect.common.AssistActivity;

import io.dcloud.common.core.ui.keyboard.DCEditText;

/** Direct calls to framework methods that exist only from certain API levels. */
public final class ApiLevelCalls {

    /**
     * registerReceiver with flags returns the sticky Intent or null. Callers must check the SDK
     * level first, because older platforms lack the flags overload.
     */
    public static Intent registerReceiver(AssistActivity activity,
                                          BroadcastReceiver receiver,
                                          IntentFilter filter,
                                          int flags) {
        // flags go to the platform unchanged, and the return value is whatever the framework gives
        // back for this receiver and filter.
        return activity.registerReceiver(receiver, filter, flags);
    }

    /**
     * Passes the permissions and request code straight through. The result arrives through the
     * fragment's own result callback.
     */
    public static void requestPermissions(PermissionFragment fragment,
                                          String[] permissions,
                                          int requestCode) {
        // The fragment must be attached for the platform request to proceed.
        fragment.requestPermissions(permissions, requestCode);
    }

    /**
     * Only valid where the platform provides insertion action mode callbacks, so callers must
     * check the SDK level first.
     */
    public static void setCustomInsertionActionModeCallback(DCEditText editText,
                                                            ActionMode.Callback callback) {
        // The given callback replaces the edit text's insertion callback, and a null value is
        // forwarded as it is.
        editText.setCustomInsertionActionModeCallback(callback);
    }
}
