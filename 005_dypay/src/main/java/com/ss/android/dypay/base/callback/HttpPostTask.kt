/*
 * Runnable that sends a JSON POST with optional extra headers and reports back on the main looper.
 * On HTTP 200 the full response text goes to onSuccess, and any other status or any exception
 * calls onError with an empty message. The request blocks whatever thread runs the task.
 */
package com.ss.android.dypay.base.callback

import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class HttpPostTask(
    val url: String,
    val headers: Map<String, String>?,
    val body: String,
    val callback: ResultCallback?
) : Runnable {
    override fun run() {
        var result = ""
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 20_000
            connection.readTimeout = 20_000
            if (headers != null) {
                // These are applied after the defaults, so a caller-supplied Content-Type replaces
                // application/json.
                for ((k, v) in headers) {
                    connection.setRequestProperty(k, v)
                }
            }
            val request = DataOutputStream(connection.outputStream)
            // Kotlin's toByteArray encodes the body as UTF-8.
            request.write(body.toByteArray())
            request.flush()
            request.close()
            // Reading responseCode completes the exchange after the request body stream has been
            // closed.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val stream = connection.inputStream

                val reader = BufferedReader(InputStreamReader(stream))
                val stringBuilder = StringBuilder()
                var line = reader.readLine()
                // readLine strips line breaks, so a multi-line response arrives joined without
                // newlines.
                while (line != null) {
                    stringBuilder.append(line)
                    line = reader.readLine()
                }
                reader.close()
                result = stringBuilder.toString()
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    callback?.onSuccess(result)
                }
            } else {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    // Callers cannot tell a non-200 status from an exception, since both pass an
                    // empty string.
                    callback?.onError("")
                }
            }
        } catch (e: Exception) {
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                callback?.onError("")
            }
        } finally {
            // Also on a failed read, so the socket is not left open.
            connection?.disconnect()
        }
    }
}
