/*
 * Answers whether overlay and notification-listener access are granted, and asks the system to
 * rebind the listener once access exists.
 */
package unnamed

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.service.notification.NotificationListenerService
import androidx.core.app.NotificationManagerCompat
import com.evlania.bird.service.BirdNotificationService

/**
 * Permission checks, all read live from the system.
 */
object AccessHelper {
    /**
     * Delegates to OverlayPermission, so the two checks always agree.
     */
    fun hasOverlayPermission(context: Context): Boolean = OverlayPermission.isGranted(context)

    /**
     * True when this app is among the enabled notification listeners.
     */
    fun hasNotificationPermission(context: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

    /**
     * With notification access granted, asks the system to reconnect the listener, e.g. after the
     * user comes back from the settings screen.
     */
    fun refresh(context: Context) {
        // requestRebind exists only from API 24 (N); on older versions refresh does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && hasNotificationPermission(context)) {
            NotificationListenerService.requestRebind(ComponentName(context, BirdNotificationService::class.java))
        }
    }

    /**
     * Same as refresh, with the activity as the Context.
     */
    fun track(activity: Activity) = refresh(activity)
}
