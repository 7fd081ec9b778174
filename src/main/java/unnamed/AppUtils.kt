/*
 * Reads a package's version name through PackageManager.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager

object AppUtils {
    /**
     * The package's version name, or "" when the package or its version name is missing.
     */
    fun getVersionName(context: Context, packageName: String): String = try {
        // Flags 0 requests only the basic PackageInfo, which already includes versionName.
        context.packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }
}
