// Stand-in for the uni-app runtime's UTSAndroid (the host is not served): application context,
// the host activity, the privacy switch, the "io"/"main" dispatchers and activity results.
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class UTSTaskDispatcher(private val runner: (Runnable) -> Unit) {
    fun async(task: (Any?) -> Unit, param: Any?) {
        runner(Runnable { task(param) })
    }
}

object UTSAndroid {
    /** Whether the user agreed to the host's privacy policy; not agreed until the host says so. */
    @Volatile
    var privacyAgreed = false

    private var application: Application? = null
    private var activity: Activity? = null
    private val resultListeners = CopyOnWriteArrayList<(Int, Int, Intent?) -> Unit>()
    private val io = UTSTaskDispatcher(Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "uts-io").apply { isDaemon = true }
    }::execute)
    private val main = UTSTaskDispatcher(Handler(Looper.getMainLooper())::post)

    internal fun attach(app: Application) {
        application = app
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                this@UTSAndroid.activity = activity
            }

            override fun onActivityDestroyed(activity: Activity) {
                if (this@UTSAndroid.activity === activity) this@UTSAndroid.activity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
    }

    /**
     * Gives null until attach has been called with the application, unlike the uni-app runtime,
     * which supplies the application context itself.
     */
    fun getAppContext(): Context? = application

    fun getUniActivity(): Activity? = activity

    fun isPrivacyAgree(): Boolean = privacyAgreed

    fun getDispatcher(name: String?): UTSTaskDispatcher = if (name == "main") main else io

    fun onAppActivityResult(listener: (Int, Int, Intent?) -> Unit) {
        resultListeners.add(listener)
    }

    /** Removes the given listener, or every listener when none is given. */
    fun offAppActivityResult(listener: ((Int, Int, Intent?) -> Unit)? = null) {
        if (listener == null) resultListeners.clear() else resultListeners.remove(listener)
    }

    /** Called by the host activity's onActivityResult. */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (listener in resultListeners) listener(requestCode, resultCode, data)
    }
}
