/*
 * Sends a request body over HttpURLConnection and wraps the response text in an HttpResponse.
 * sendRequest opens the connection, may install a TLS socket factory, adds the caller's headers
 * and writes the body. It then requires status 200 and reads a body that may be gzip-compressed,
 * rewriting it with the Set-Cookie header added. A non-200 status escapes as HttpStatusException,
 * and every other failure is swallowed.
 */
package com.ss.android.dypay.miniapplog.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.ss.android.dypay.miniapplog.http.HttpResponse;
import com.ss.android.dypay.miniapplog.http.HttpStatusException;
import com.ss.android.dypay.miniapplog.net.HttpMethods;

/**
 * @see HttpURLConnection
 */
public class HttpClient {

    /**
     * Sends a POST. A status other than 200 is rethrown as HttpStatusException. Any other failure
     * is caught, and the body stays null.
     */
    public HttpResponse sendRequest(final String url, byte[] requestBytes, final Map<String, String> headerMap) {
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        BufferedReader responseReader = null;
        String result = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn instanceof HttpsURLConnection) {
                try {
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // Null arguments select the platform's default key and trust managers; if any
                    // step here fails, the connection keeps its default socket factory.
                    sslContext.init(null, null, null);
                    ((HttpsURLConnection) conn).setSSLSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()));
                } catch (Throwable ee) {
                }
            }
            conn.setDoOutput(true);
            conn.setRequestMethod(HttpMethods.NAMES[1]);
            if (!headerMap.isEmpty()) {
                for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                    // Entries with an empty key or value are skipped rather than sent as blank
                    // headers.
                    if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                        conn.addRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
            }
            // This is set after the caller's headers, so it replaces any Accept-Encoding they
            // supplied.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            // A null or empty body skips the output stream entirely.
            if (requestBytes != null && requestBytes.length > 0) {
                dos = new DataOutputStream(conn.getOutputStream());
                dos.write(requestBytes);
                dos.flush();
                dos.close();
            }
            final int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new HttpStatusException(responseCode, conn.getResponseMessage());
            }
            // bodies of 10 MB or more are not read
            if (conn.getContentLength() < 10485760) {
                InputStream in = conn.getInputStream();
                String encoding = conn.getContentEncoding();
                if ("gzip".equalsIgnoreCase(encoding)) {
                    responseReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(in)));
                } else {
                    responseReader = new BufferedReader(new InputStreamReader(in));
                }
                StringBuilder sb = new StringBuilder(in.available());
                String line;
                while ((line = responseReader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                result = sb.toString();
                // If the body is not a JSON object, this throws and the catch swallows the error,
                // so result keeps the raw text assigned just above.
                JSONObject responseObject = new JSONObject(result);
                // With org.json, putting a null value removes the key, so a response without
                // Set-Cookie gets no such field.
                responseObject.put("Set-Cookie", conn.getHeaderField("Set-Cookie"));
                result = responseObject.toString();
            }
            String authBlock = conn.getHeaderField("X-Auth-Block");
            if (!TextUtils.isEmpty(authBlock)) {
                String message = "Http repose has X-Auth-Block : " + authBlock;
            }
        } catch (Throwable e) {
            // The status exception thrown above also lands here and is rethrown; every other
            // failure is dropped.
            if (e instanceof HttpStatusException) {
                throw (HttpStatusException) e;
            }
        } finally {
            AppUtils.closeQuietly(dos);
            AppUtils.closeQuietly(responseReader);
            AppUtils.closeQuietly((Closeable) null);
            AppUtils.closeQuietly((Closeable) null);
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The status is always 200, and the body is null when the request failed before reading or
        // the body was 10 MB or more.
        return new HttpResponse(HttpURLConnection.HTTP_OK, result != null ? result.getBytes() : null);
    }
}
