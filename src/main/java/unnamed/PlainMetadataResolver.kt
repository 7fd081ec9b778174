/*
 * Takes the artist slot straight from the display subtitle and the album slot from the album key,
 * with no fallbacks. Each returns null when its key is absent.
 */
package unnamed

import android.media.MediaMetadata

class PlainMetadataResolver : MediaMetadataExtractor() {
    //专辑 描述=作者
    override fun getArtist(metadata: MediaMetadata): String? {
        return metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
    }

    override fun getAlbum(metadata: MediaMetadata): String? {
        return metadata.getString(MediaMetadata.METADATA_KEY_ALBUM)
    }
}
