// Stand-in for the uni-app runtime's UTS value types (the host is not served): the JS-facing
// objects, arrays, maps and callbacks that the plug-in modules are compiled against.
package io.dcloud.uts

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

/** Base of the typed option and result classes; JSON.stringify writes their properties. */
open class UTSObject

/** A JS function handed to native code; invoking it calls back into JS. */
open class UTSCallback(private val function: (List<Any?>) -> Any? = { null }) {
    open var fnJS: Any? = null

    open operator fun invoke(vararg args: Any?): Any? = function(args.toList())
}

open class UTSError(message: String) : RuntimeException(message) {
    override fun toString(): String = message ?: ""
}

open class UTSArray<E> : ArrayList<E>() {
    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }
}

/** A JS Map: built empty or from [key, value] pairs. */
open class Map<K, V>() : LinkedHashMap<K, V>() {
    @Suppress("UNCHECKED_CAST")
    constructor(entries: List<List<Any?>>) : this() {
        for (entry in entries) put(entry[0] as K, entry[1] as V)
    }
}

/** A plain JS object; the typed getters answer null (or the default) for a missing or null key. */
open class UTSJSONObject {
    internal val values = LinkedHashMap<String, Any?>()

    operator fun get(key: String): Any? = values[key]

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    fun getString(key: String): String? = values[key]?.toString()

    fun getString(key: String, defaultValue: String): String = getString(key) ?: defaultValue

    fun getNumber(key: String): Number? = values[key] as? Number

    fun getNumber(key: String, defaultValue: Number): Number = getNumber(key) ?: defaultValue

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue

    @Suppress("UNCHECKED_CAST")
    fun <T> getArray(key: String): UTSArray<T>? = values[key] as? UTSArray<T>
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject =
    UTSJSONObject().apply { for ((key, value) in pairs) set(key, value) }
