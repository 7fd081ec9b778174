/*
 * Supplies the artist and title from media metadata, using album fields instead of track fields.
 */
package unnamed

import android.media.MediaMetadata

class AlbumArtistExtractor : MediaMetadataExtractor() {
    override fun extractArtist(metadata: MediaMetadata): String? {
        // Falls back to the display subtitle; null when both keys are absent.
        return metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
            ?: metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
    }

    override fun extractTitle(metadata: MediaMetadata): String? {
        return metadata.getString(MediaMetadata.METADATA_KEY_ALBUM)
    }
}
