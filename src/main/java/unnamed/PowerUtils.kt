package unnamed

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * With a null receiver, registerReceiver returns the sticky intent or null; a null intent, a
 * missing extra (-1), or charging but not yet full all give false.
 */
object PowerUtils {
    /**
     * Reads the sticky battery broadcast; true when its status is full.
     */
    fun isFullyCharged(context: Context): Boolean =
        context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_FULL
}
