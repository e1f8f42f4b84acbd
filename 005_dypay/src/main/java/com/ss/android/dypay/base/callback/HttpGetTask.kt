/*
 * Runnable that sends a GET request with 20-second connect and read timeouts and hands the body
 * stream of a 200 response to the callback, while any other status or any exception is reported as
 * onLoadFailed, posted to the main looper.
 */
package com.ss.android.dypay.base.callback

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL

class HttpGetTask(val url: String, val callback: StreamCallback?) : Runnable {
    override fun run() {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 20_000
            connection.readTimeout = 20_000
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/4.76"
            )
            // Redirects are followed before this check, so it sees the status of the final
            // response.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val stream = connection.inputStream
                // The stream is handed over on the worker thread; only failures go to the main thread
                callback?.onStreamLoaded(stream)
            } else {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    callback?.onLoadFailed()
                }
            }
            // This runs as soon as onStreamLoaded returns, so the callback has to finish reading
            // the stream before it returns.
            connection.disconnect()
        } catch (e: Exception) {
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                callback?.onLoadFailed()
            }
        }
    }
}
