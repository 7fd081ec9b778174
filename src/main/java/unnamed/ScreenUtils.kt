/*
 * Reads screen size and orientation from the system resources on every call, so a rotation shows
 * up at once.
 */
package unnamed

import android.content.res.Configuration
import android.content.res.Resources

/**
 * Screen sizes in px from the display metrics.
 */
object ScreenUtils {
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    /**
     * Property form of getScreenWidth.
     */
    val width: Int get() = getScreenWidth()

    fun screenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    /**
     * A landscape screen ignores the pointer position and always uses the centred bird.
     */
    fun isCenterForced(): Boolean =
        Resources.getSystem().configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
