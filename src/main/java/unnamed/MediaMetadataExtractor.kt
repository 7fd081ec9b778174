/*
 * Pulls title and artist from MediaMetadata through overridable steps; with nothing overridden,
 * both results are null.
 */
package unnamed

import android.media.MediaMetadata

/**
 * Reads title and artist from media metadata. Subclasses override either extractTitle/extractArtist
 * or the getAlbum/getArtist/getDisplayText parts they build on.
 */
abstract class MediaMetadataExtractor {
    open fun extractArtist(metadata: MediaMetadata): String? = getArtist(metadata)

    /**
     * The album wins over the display text: with album "X" and display text "Y", the title is "X".
     */
    open fun extractTitle(metadata: MediaMetadata): String? = getAlbum(metadata) ?: getDisplayText(metadata)

    open fun getArtist(metadata: MediaMetadata): String? = null

    open fun getAlbum(metadata: MediaMetadata): String? = null

    open fun getDisplayText(metadata: MediaMetadata): String? = null
}
