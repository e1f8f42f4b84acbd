/*
 * Turns a playback error into a JSON string for logs. It walks the cause chain, picks one cause to
 * describe, and adds the HTTP status and selected headers when a response-code exception is in the
 * chain. Any failure while building the JSON yields "{}".
 */
package uts.sdk.modules.meloMediaNotification

import androidx.media3.datasource.HttpDataSource
import org.json.JSONObject

object MeloPlayerDiagnostics {
  fun capture(error: Throwable?, stage: String = ""): String {
	  try {
		val payload = JSONObject();
		if (stage.isNotEmpty()) {
		  payload.put("stage", stage);
		}
		val causes = mutableListOf<Throwable>();
		// 收集最多 6 层 cause，遇到重复引用即停止。
		var current: Throwable? = error;
		// The identity check (===) stops cycles: an exception whose cause is itself is added only
		// once.
		while (causes.size < 6 && current != null && !causes.any { item -> item === current }) {
		  causes.add(current);
		  current = current.cause;
		}
		val httpError = causes.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull();
		// 优先使用 HTTP 状态异常，否则取 cause 链的最终原因；文本中的远程 URL 与本地 URI 会被替换。
		val finalCause = httpError ?: causes.lastOrNull();
		if (finalCause != null) {
		  payload.put("name", finalCause.javaClass.name);
		  payload.put("message", safeText(finalCause.message ?: finalCause.javaClass.simpleName));
		  if (httpError == null) {
			// The stack trace is capped at 4096 characters after URL masking, and HTTP errors skip
			// it.
			payload.put("stack", safeText(finalCause.stackTraceToString(), 4096));
		  }
		}
		if (httpError != null) {
		  payload.put("http_status", httpError.responseCode);
		  httpError.headerFields.entries.firstOrNull { entry -> entry.key.equals("Content-Type", ignoreCase = true) }
			?.value?.firstOrNull()?.let { value -> payload.put("content_type", safeText(value, 128)); };
		  httpError.headerFields.entries.firstOrNull { entry ->
			entry.key.equals("x-cos-request-id", ignoreCase = true) || entry.key.equals("x-request-id", ignoreCase = true)
		  }?.value?.firstOrNull()?.let { value -> payload.put("request_id", safeText(value, 128)); };
		}
		return payload.toString();
	  } catch (e: Throwable) {
		return "{}";
	  }
  }

  private fun safeText(value: String, limit: Int = 1024): String {
	// Masks http(s), file and content URIs up to whitespace, an angle bracket or a quote, then
	// truncates to limit characters.
	return value.replace(Regex("https?://[^\\s<>\"']+"), "[remote_url]").replace(Regex("(?:file|content)://[^\\s<>\"']+"), "[local_file]").take(limit);
  }
}
