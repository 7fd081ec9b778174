package unnamed

import android.graphics.Bitmap

/**
 * Track data of the playing session: cover bitmap, or its URI when there is none; duration in ms;
 * the player's package, which a tap on the music bird opens.
 */
class MusicEvent(
    val title: String?,
    val artist: String?,
    val cover: Bitmap?,
    val coverUrl: String?,
    val duration: Long,
    val packageName: String
)
