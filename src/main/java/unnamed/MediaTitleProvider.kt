/*
 * Picks the text shown for the current media. With BirdSpec.musicWord set, it returns the artist,
 * else the album. Otherwise it returns the title, else the display title, and null when both
 * chosen keys are missing.
 */
package unnamed

import android.media.MediaMetadata
import com.evlania.bird.util.BirdSpec

class MediaTitleProvider : MediaMetadataExtractor() {
    override fun getDisplayText(metadata: MediaMetadata): String? {
        return if (BirdSpec.musicWord) {
            metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: metadata.getString(MediaMetadata.METADATA_KEY_ALBUM)
        } else {
            metadata.getString(MediaMetadata.METADATA_KEY_TITLE)
                ?: metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
        }
    }
}
