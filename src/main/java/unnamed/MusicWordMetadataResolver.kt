/*
 * Chooses which MediaMetadata fields fill the artist and album slots, switching on
 * BirdSpec.musicWord. In that mode, the artist falls back to the display subtitle, and the album
 * slot holds the album or, failing that, the artist. Otherwise, the artist falls back to the album
 * artist, and the album slot holds the track title or the display title.
 */
package unnamed

import android.media.MediaMetadata
import com.evlania.bird.util.BirdSpec

class MusicWordMetadataResolver : MediaMetadataExtractor() {

    override fun getArtist(metadata: MediaMetadata): String? {
        return if (BirdSpec.musicWord) {
            metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
        } else {
            metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
        }
    }

    override fun getAlbum(metadata: MediaMetadata): String? {
        //歌词模式 标题=专辑 描述=作者
        return if (BirdSpec.musicWord) {
            metadata.getString(MediaMetadata.METADATA_KEY_ALBUM)
                ?: metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)
        } else {
            metadata.getString(MediaMetadata.METADATA_KEY_TITLE)
                ?: metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
        }
    }

}
