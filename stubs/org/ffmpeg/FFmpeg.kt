// Stand-in for the ffmpeg engine that meloLiteFfmpeg's NativeCode hands its arguments to (no ffmpeg
// library is served): it runs the machine's ffmpeg binary (Debian's package) as a process in the
// work folder, passes on its log lines and progress, returns its exit code and is stopped by
// cancel; ffprobe tells whether a file has an audio stream.
package org.ffmpeg

import java.io.File
import java.io.IOException

object FFmpeg {
	/** True only where the engine can run: an executable ffmpeg on PATH. */
	fun isAvailable(): Boolean = find("ffmpeg") != null

	/** Starts ffmpeg with the arguments (without the program name) in workDir. */
	fun start(args: List<String>, workDir: File?): FFmpegSession {
		val command = listOf(find("ffmpeg")?.path ?: "ffmpeg", "-nostdin", "-nostats", "-progress", "pipe:1") + args
		return FFmpegSession(ProcessBuilder(command).directory(workDir).start())
	}

	fun hasAudioStream(file: File): Boolean {
		val process = ProcessBuilder(find("ffprobe")?.path ?: "ffprobe", "-v", "error", "-select_streams", "a",
			"-show_entries", "stream=index", "-of", "csv=p=0", file.path).redirectErrorStream(true).start()
		val output = process.inputStream.bufferedReader().readText()
		return process.waitFor() == 0 && output.isNotBlank()
	}

	private fun find(name: String): File? =
		System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, name) }.firstOrNull { it.isFile && it.canExecute() }
}

class FFmpegSession internal constructor(private val process: Process) {
	/** Reads the log (stderr) and the progress (stdout, out_time_us) until ffmpeg ends; returns its exit code. */
	fun waitFor(onLog: (String) -> Unit, onProgress: (processedUs: Long) -> Unit): Int {
		// A stopped ffmpeg's log ends where cancel closes its stream.
		val logReader = Thread { try { process.errorStream.bufferedReader().forEachLine(onLog) } catch (_: IOException) {} }
		logReader.isDaemon = true
		logReader.start()
		process.inputStream.bufferedReader().forEachLine { line ->
			if (line.startsWith("out_time_us=")) line.substringAfter('=').toLongOrNull()?.let(onProgress)
		}
		val code = process.waitFor()
		logReader.join()
		return code
	}

	fun cancel() {
		process.destroy()
	}
}
