// Stand-in for the uni-app runtime's JSON, Math, Date and console globals (the host is not
// served). stringify writes a UTSObject's properties by name and leaves out the null ones.
package io.dcloud.uts

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.lang.reflect.Modifier

object JSON {
    fun stringify(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    /** The object the text holds, or null when it is not a JSON object. */
    fun parseObject(text: String): UTSJSONObject? = try {
        JSONTokener(text).nextValue() as? JSONObject
    } catch (e: Exception) {
        null
    }?.let { fromJsonValue(it) as UTSJSONObject }

    /** The UTS form of an org.json value: objects become UTSJSONObject, arrays UTSArray. */
    fun fromJsonValue(value: Any?): Any? = when (value) {
        is JSONObject -> UTSJSONObject().apply {
            for (key in value.keys()) set(key, fromJsonValue(value.get(key)))
        }
        is JSONArray -> UTSArray<Any?>().apply {
            for (index in 0 until value.length()) add(fromJsonValue(value.get(index)))
        }
        JSONObject.NULL -> null
        else -> value
    }

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> out.append(JSONObject.quote(value))
            is Boolean -> out.append(value)
            is Double, is Float -> {
                val number = value.toDouble()
                // Whole values under 1e15 print as integers, but NaN and the infinities print as
                // NaN and Infinity, where JS JSON.stringify writes null, and whole values from
                // 1e15 up print as 1.0E15 rather than in JS's plain digits.
                if (number % 1.0 == 0.0 && kotlin.math.abs(number) < 1e15) {
                    out.append(number.toLong())
                } else {
                    out.append(number)
                }
            }
            is Number -> out.append(value)
            is UTSJSONObject -> writeObject(out, value.values + properties(value))
            is UTSObject -> writeObject(out, properties(value))
            is kotlin.collections.Map<*, *> -> writeObject(out, value.entries.associate { it.key.toString() to it.value })
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) out.append(',')
                    write(out, item)
                }
                out.append(']')
            }
            is Array<*> -> write(out, value.asList())
            else -> out.append(JSONObject.quote(value.toString()))
        }
    }

    private fun writeObject(out: StringBuilder, entries: kotlin.collections.Map<String, Any?>) {
        out.append('{')
        var first = true
        for ((key, item) in entries) {
            if (item == null || item is Function<*> || item is UTSCallback) continue
            if (!first) out.append(',')
            first = false
            out.append(JSONObject.quote(key)).append(':')
            write(out, item)
        }
        out.append('}')
    }

    private fun properties(target: Any): kotlin.collections.Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>()
        var type: Class<*>? = target.javaClass
        while (type != null && type != UTSObject::class.java && type != UTSJSONObject::class.java) {
            for (field in type.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || field.isSynthetic || result.containsKey(field.name)) continue
                field.isAccessible = true
                result[field.name] = field.get(target)
            }
            type = type.superclass
        }
        return result
    }
}

object Math {
    /**
     * Because compareTo orders doubles totally, NaN sorts above every number, so min(NaN, 1) gives
     * 1 here, where JS Math.min gives NaN.
     */
    fun min(a: Number, b: Number): Number = if (a <= b) a else b

    fun floor(value: Number): Number = kotlin.math.floor(value.toDouble())
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

object console {
    fun log(vararg args: Any?) {
        Log.i("console", args.joinToString(" "))
    }

    fun error(vararg args: Any?) {
        Log.e("console", args.joinToString(" "))
    }
}
