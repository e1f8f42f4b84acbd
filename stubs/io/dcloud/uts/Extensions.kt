// Stand-in for the uni-app runtime's JS number and string operations on Kotlin types (the host
// is not served). Whole numbers stay whole, so counters compare equal.
package io.dcloud.uts

private fun Number.isWhole(): Boolean = this is Int || this is Long || this is Short || this is Byte

operator fun Number.plus(other: Number): Number {
    if (!isWhole() || !other.isWhole()) return toDouble() + other.toDouble()
    val sum = toLong() + other.toLong()
    return if (sum in Int.MIN_VALUE..Int.MAX_VALUE) sum.toInt() else sum
}

operator fun Number.compareTo(other: Number): Int =
    if (isWhole() && other.isWhole()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

fun String.indexOf(search: String, from: Number? = null): Number = indexOf(search, from?.toInt() ?: 0, false)

private fun String.clamp(index: Number?, fallback: Int): Int = (index?.toInt() ?: fallback).coerceIn(0, length)

fun String.substring(start: Number, end: Number? = null): String {
    val a = clamp(start, 0)
    val b = clamp(end, length)
    return subSequence(minOf(a, b), maxOf(a, b)).toString()
}

fun String.slice(start: Number, end: Number? = null): String {
    fun position(index: Number?, fallback: Int): Int {
        val value = index?.toInt() ?: return fallback
        return if (value < 0) maxOf(length + value, 0) else minOf(value, length)
    }
    val a = position(start, 0)
    val b = position(end, length)
    return if (a < b) subSequence(a, b).toString() else ""
}

fun String.toLowerCase(): String = lowercase()
