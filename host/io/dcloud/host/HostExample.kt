// The uni-app host's part, played on the host stand-in under Robolectric: Android creates the app
// from the manifest and starts its launcher activity, then each line of the calls file (JSON:
// module, function, args, optional waitMs) calls uts.sdk.modules.<module>.<function>. A JSON
// object becomes the parameter's *JSONObject or typed class, "<callback>" a UTSCallback that
// prints what it receives; the main looper is idled between calls. {"privacy": true} sets the
// host's privacy switch; {"push": "onStart" | "getClientInfo" | "getClientInfoAsync" | "onStop"}
// calls the app's push service as the host's push feature does.
package io.dcloud.host

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.velbevel.melo.push.MeloPushService
import io.dcloud.common.DHInterface.IWebview
import android.os.Looper
import com.android.providers.media.MediaProvider
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {
    private lateinit var activity: Activity
    private val push by lazy { MeloPushService() }
    private val webview = object : IWebview {
        override fun getContext(): Context = activity

        override fun deliverCallback(callbackId: String, message: String, status: Int, keepCallback: Boolean) {
            println("callback $callbackId (status $status): $message")
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val entry = Class.forName(launch.component!!.className) as Class<Activity>
        activity = Robolectric.buildActivity(entry, launch).setup().get()
        makeServicesBindable(app)
        // Android's media provider (MediaStore) is a system app that Robolectric lacks: its stand-in.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        println("started ${app.javaClass.name} with ${entry.name}")
        File(System.getProperty("host.calls", "host/calls.jsonl")).forEachLine { line ->
            if (line.isNotBlank()) call(JSONObject(line))
        }
    }

    /** Robolectric creates no service when one is bound: the example does, as Android would. */
    private fun makeServicesBindable(app: Application) {
        val services = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services ?: return
        for (info in services) {
            val component = ComponentName(app.packageName, info.name)
            val filter = shadowOf(app.packageManager).getIntentFiltersForService(component).firstOrNull()
            val intent = Intent(filter?.getAction(0)).setComponent(component)
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(info.name) as Class<Service>, intent).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(intent))
        }
    }

    private fun call(line: JSONObject) {
        if (line.has("privacy")) {
            UTSAndroid.privacyAgreed = line.getBoolean("privacy")
            println("privacy agreed: ${UTSAndroid.privacyAgreed}")
            return
        }
        if (line.has("push")) {
            println("-> push ${line.getString("push")}")
            when (line.getString("push")) {
                "onStart" -> push.onStart(activity, null, null)
                "getClientInfo" -> println("<- push getClientInfo: ${push.getClientInfo(activity)}")
                "getClientInfoAsync" -> push.getClientInfoAsync(webview, "clientInfo")
                "onStop" -> push.onStop()
            }
            idle(line.optLong("waitMs", 200))
            return
        }
        val module = line.getString("module")
        val name = line.getString("function")
        val method = Class.forName("uts.sdk.modules.$module.IndexKt").methods.first { it.name == name }
        val args = line.optJSONArray("args") ?: JSONArray()
        val values = method.genericParameterTypes.mapIndexed { index, type ->
            convert(args.opt(index), type, "$name#$index")
        }
        println("-> $module.$name ${args.toString().replace("\\/", "/")}")
        try {
            val result = method.invoke(null, *values.toTypedArray())
            if (method.returnType != Void.TYPE) println("<- $name: ${JSON.stringify(result)}")
        } catch (error: java.lang.reflect.InvocationTargetException) {
            println("<- $name threw ${error.targetException}")
        }
        idle(line.optLong("waitMs", 200))
    }

    private fun idle(millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + millis
        do {
            looper.idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    private fun convert(value: Any?, type: Type, name: String): Any? {
        val raw = (if (type is ParameterizedType) type.rawType else type) as? Class<*> ?: return JSON.fromJsonValue(value)
        if (value == null || value == JSONObject.NULL) return null
        return when {
            UTSCallback::class.java.isAssignableFrom(raw) -> UTSCallback { received ->
                println("callback $name: ${received.joinToString(", ") { JSON.stringify(it) }}")
                null
            }
            raw == String::class.java -> value.toString()
            raw == Int::class.javaPrimitiveType || raw == Int::class.javaObjectType -> (value as Number).toInt()
            raw == Long::class.javaPrimitiveType || raw == Long::class.javaObjectType -> (value as Number).toLong()
            raw == Double::class.javaPrimitiveType || raw == Double::class.javaObjectType -> (value as Number).toDouble()
            UTSArray::class.java.isAssignableFrom(raw) -> UTSArray<Any?>().apply {
                val item = (type as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
                val array = value as JSONArray
                for (index in 0 until array.length()) add(convert(array.get(index), item, name))
            }
            UTSJSONObject::class.java.isAssignableFrom(raw) -> jsonObject(raw, value as JSONObject, name)
            UTSObject::class.java.isAssignableFrom(raw) -> typedObject(raw, value as JSONObject, name)
            else -> JSON.fromJsonValue(value)
        }
    }

    /** A *JSONObject: every key is kept, and each one with a property is also set on it. */
    private fun jsonObject(type: Class<*>, json: JSONObject, name: String): Any {
        val target = type.getDeclaredConstructor().newInstance() as UTSJSONObject
        for (key in json.keys()) {
            target[key] = JSON.fromJsonValue(json.get(key))
            val setter = type.methods.firstOrNull {
                it.name == "set" + key.replaceFirstChar(Char::uppercase) && it.parameterCount == 1
            } ?: continue
            setter.invoke(target, convert(json.get(key), setter.genericParameterTypes[0], "$name.$key"))
        }
        return target
    }

    /** A typed class: its primary constructor takes the properties in the order they are declared. */
    private fun typedObject(type: Class<*>, json: JSONObject, name: String): Any {
        val fields = type.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        val constructor = type.declaredConstructors.filter { it.parameterCount == fields.size }.first()
        val values = fields.mapIndexed { index, field ->
            convert(json.opt(field.name), constructor.genericParameterTypes[index], "$name.${field.name}")
        }
        return constructor.newInstance(*values.toTypedArray())
    }
}
