// Stand-in for the uni-app runtime's application class (the host is not served): it hands the
// application and its resumed activity to UTSAndroid.
package io.dcloud.application

import android.app.Application
import io.dcloud.uts.UTSAndroid

open class DCloudApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        UTSAndroid.attach(this)
    }
}
