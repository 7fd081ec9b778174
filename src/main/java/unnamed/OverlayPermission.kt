/*
 * Checks the overlay permission on every call, so a grant made in system settings counts at once.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.provider.Settings

object OverlayPermission {
    /**
     * Whether this app may draw overlay windows; always true before M.
     */
    fun isGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
}
