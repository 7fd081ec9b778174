/*
 * Typed getters and setters over one private preferences file, looked up by name on every call.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * The one SharedPreferences file behind BirdConfig. Writes use apply().
 */
object PrefUtils {
    /**
     * packageName + "_preferences" is the name PreferenceManager uses for default preferences, so
     * both read and write the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    /**
     * The elvis operator keeps the result non-null for Kotlin callers; reading a key stored as
     * another type throws ClassCastException.
     */
    fun getString(context: Context, key: String, def: String): String = prefs(context).getString(key, def) ?: def

    /**
     * apply() updates memory at once and writes to disk later, so a get right after a put already
     * sees the new value.
     */
    fun putString(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()

    fun getInt(context: Context, key: String, def: Int): Int = prefs(context).getInt(key, def)

    fun putInt(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()

    fun getBoolean(context: Context, key: String, def: Boolean): Boolean = prefs(context).getBoolean(key, def)

    fun putBoolean(context: Context, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()
}
