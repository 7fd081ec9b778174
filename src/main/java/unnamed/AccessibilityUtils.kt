/*
 * Checks whether the app's own accessibility service is switched on in the system's secure
 * settings, and whether a named service appears among those the ActivityManager reports as
 * running. Both checks return false when the setting or the service can't be found.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import com.evlania.bird.service.BirdAccessibilityService

/**
 * 无障碍服务相关工具
 */
object AccessibilityUtils {
    /**
     * 判断某个服务是否开启了
     *
     * @param context 任意Context
     * @return 是否开启
     */
    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        var accessibilityEnabled = 0
        // The entry to look for has the form "package/canonical class name", which is the form
        // each item of the list below takes.
        val service =
            context.packageName + "/" + BirdAccessibilityService::class.java.canonicalName
        // If the master setting is absent, the exception is only logged and accessibilityEnabled
        // stays 0, so the method returns false.
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                context.applicationContext.contentResolver,
                Settings.Secure.ACCESSIBILITY_ENABLED
            )
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }

        val mStringColonSplitter = TextUtils.SimpleStringSplitter(':')

        // The service list is read only when the master switch is 1. The list is colon-separated,
        // so "pkg/A:pkg/B" yields "pkg/A" and then "pkg/B", each compared ignoring case.
        if (accessibilityEnabled == 1) {
            val settingValue = Settings.Secure.getString(
                context.applicationContext.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )
            // A missing list means no service is enabled, so the method falls through to false.
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue)
                while (mStringColonSplitter.hasNext()) {
                    val accessibilityService = mStringColonSplitter.next()
                    if (accessibilityService.equals(service, ignoreCase = true)) {
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * 判断某个服务是否正在运行
     */
    fun isServiceRunning(context: Context, serviceClassName: String?): Boolean {
        // A null or empty name returns false without querying the system.
        if ("" == serviceClassName || serviceClassName == null) {
            return false
        }

        val manager = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        // At most 30 running services are returned, so a service outside that set reads as not
        // running. Matching is on the exact class name.
        val serviceList = manager.getRunningServices(30)

        for (i in serviceList.indices) {
            if (serviceList[i].service.className == serviceClassName) {
                return true
            }
        }

        return false
    }
}
