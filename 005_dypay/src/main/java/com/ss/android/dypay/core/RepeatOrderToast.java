/*
 * Runnable that, when run, shows a short toast with the repeat-order string from the given
 * activity's resources.
 */
package com.ss.android.dypay.core;

import android.app.Activity;
import android.widget.Toast;

import com.ss.android.dypay.R;

/**
 * A toast when repeat request an order.
 */
public final class RepeatOrderToast implements Runnable {

    public final Activity activity;

    public RepeatOrderToast(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, activity.getResources().
                getString(R.string.dypay_not_repeat_the_order), Toast.LENGTH_SHORT).show();
    }

}
