/*
 * Picks the artist and title strings from MediaMetadata, and BirdSpec.musicWord decides which keys
 * are read and in which fallback order. Each result is null when all of its keys are absent.
 */
package unnamed

import android.media.MediaMetadata
import com.evlania.bird.util.BirdSpec

class ArtistMetadataExtractor : MediaMetadataExtractor() {
    override fun extractArtist(metadata: MediaMetadata): String? {
        // With musicWord set, the display subtitle is the artist fallback; otherwise the album
        // artist is.
        return if (BirdSpec.musicWord) {
            metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
        } else {
            metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
        }
    }

    override fun extractTitle(metadata: MediaMetadata): String? {
        // With musicWord set, the title is the album name alone, with no fallback.
        return if (BirdSpec.musicWord) {
            metadata.getString(MediaMetadata.METADATA_KEY_ALBUM)
        } else {
            metadata.getString(MediaMetadata.METADATA_KEY_TITLE)
                ?: metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
        }
    }
}
