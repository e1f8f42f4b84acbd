// The phone's own parts that the app's jobs hand off to, registered when the start begins as a
// phone has them: an android_id, Android's media provider (stand-in), the microphone, the system
// package installer, a system gallery and a files app; and the other apps that a run or a test installs
// (the Douyin stand-in, stubs/com/ss/android/ugc/aweme).
package io.dcloud.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.DocumentsContract
import android.provider.Settings
import com.android.providers.media.MediaProvider
import com.ss.android.ugc.aweme.DouyinApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.random.Random

/**
 * Sets up what the app's intents and MediaStore calls resolve against. start writes the android_id
 * through the given application's content resolver, installs the media provider and a silent
 * microphone, then adds three system apps. Every package goes through install, which registers it
 * with Robolectric's shadow package manager and then attaches its activities and intent filters.
 * installDouyin takes the same path.
 */
object Phone {
    val INSTALLER = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
    val GALLERY = ComponentName("com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity")
    val FILES = ComponentName("com.android.documentsui", "com.android.documentsui.files.FilesActivity")

    fun start(app: Application) {
        // A random 64-bit id printed as 16 hex digits with leading zeros: 255 gives
        // 00000000000000ff, and a negative value prints in two's complement, so each start yields
        // a new id of the same length.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(Random.nextLong()))
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        // The microphone, in a quiet room: 16-bit samples at 16 kHz, 32 bytes a millisecond.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    // Paces reads like live recording: 3200 bytes sleep 3200 / 32 = 100 ms, and
                    // under 32 bytes sleeps 0 ms.
                    Thread.sleep(sizeInBytes / 32L)
                    // Only the asked slice is zeroed (silence), and the full size is always
                    // reported as read.
                    audioData.fill(0, offsetInBytes, offsetInBytes + sizeInBytes)
                    return sizeInBytes
                }
            }
        }
        installSystemApp(INSTALLER, filter(Intent.ACTION_VIEW, "application/vnd.android.package-archive"))
        // The two filter() entries carry CATEGORY_DEFAULT and only match image or video types; the
        // ACTION_MAIN entry for APP_GALLERY has no DEFAULT category.
        installSystemApp(
            GALLERY,
            filter(Intent.ACTION_GET_CONTENT, "image/*", "video/*").apply { addCategory(Intent.CATEGORY_OPENABLE) },
            filter(Intent.ACTION_PICK, "image/*", "video/*"),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_APP_GALLERY) }
        )
        installSystemApp(
            FILES,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_APP_FILES) },
            filter(Intent.ACTION_VIEW, DocumentsContract.Document.MIME_TYPE_DIR)
        )
    }

    /** Installs the Douyin stand-in, or its lite edition, as the app store would. */
    fun installDouyin(packageName: String = DouyinApp.AWEME) {
        // One filter, pairing DouyinApp.PAY_ENTRY with payFilter for the chosen package, goes
        // through the same install path as the system apps.
        install(DouyinApp.packageInfo(packageName), DouyinApp.PAY_ENTRY to DouyinApp.payFilter(packageName))
    }

    private fun filter(action: String, vararg types: String) = IntentFilter(action).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        types.forEach(::addDataType)
    }

    /** A preinstalled app with one exported activity that takes the given intents. */
    private fun installSystemApp(component: ComponentName, vararg filters: IntentFilter) {
        // FLAG_SYSTEM marks the package as preinstalled; one ApplicationInfo is shared by the
        // package and its activity.
        val application = ApplicationInfo().apply {
            packageName = component.packageName
            flags = ApplicationInfo.FLAG_SYSTEM
        }
        install(PackageInfo().apply {
            packageName = component.packageName
            applicationInfo = application
            activities = arrayOf(ActivityInfo().apply {
                name = component.className
                packageName = component.packageName
                applicationInfo = application
                exported = true
            })
        }, *filters.map { component.className to it }.toTypedArray())
    }

    /** The package, its activities (added one by one, so that they take intent filters), then the filters. */
    private fun install(info: PackageInfo, vararg filters: Pair<String, IntentFilter>) {
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val activities = info.activities.orEmpty()
        // The caller's PackageInfo is altered in place; its activities were saved above before
        // being nulled here.
        packages.installPackage(info.apply { this.activities = null })
        activities.forEach(packages::addOrUpdateActivity)
        for ((activity, filter) in filters) {
            // The component joins this package with the pair's class name; several pairs may name
            // one activity, as the gallery's three do.
            packages.addIntentFilterForActivity(ComponentName(info.packageName, activity), filter)
        }
    }
}
