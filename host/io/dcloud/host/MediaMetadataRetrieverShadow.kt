// The host side's media metadata for the start: Robolectric's MediaMetadataRetriever knows no file
// by itself, so when a file path is set this one first gives it that file's real duration, read
// with the machine's ffprobe (as stubs/org/ffmpeg does for the audio-track check).
package io.dcloud.host

import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import kotlin.math.roundToLong

/**
 * Asks ffprobe for the container's duration in seconds, registers it in whole milliseconds for
 * that exact path string, then always passes the path on to Robolectric's setDataSource.
 */
@Implements(MediaMetadataRetriever::class)
class MediaMetadataRetrieverShadow : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun setDataSource(path: String) {
        if (File(path).isFile) {
            val process = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).start()
            val seconds = process.inputStream.bufferedReader().readText().trim().toDoubleOrNull()
            // Only a zero exit code with a numeric output adds the key; for any other outcome
            // nothing is added for this path.
            if (process.waitFor() == 0 && seconds != null) {
                // Example: 1.2346 seconds becomes 1234.6, rounded to 1235 milliseconds and stored
                // as text.
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, (seconds * 1000).roundToLong().toString())
            }
        }
        super.setDataSource(path)
    }
}
