// Stand-in for the uni-app host's entry activity (the host is not served): it shows the host's
// splash view and hands activity results to the plug-ins' UTSAndroid listeners.
package io.dcloud.host

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import io.dcloud.uts.UTSAndroid

class EntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(EntrySplashView(this))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
    }
}

/** The host's splash: a frame holding the launch picture. */
class EntrySplashView(context: Context) : FrameLayout(context) {
    init {
        addView(View(context), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
