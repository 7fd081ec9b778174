/*
 * Describes a launchable app entry, identified by name, package, activity and uri, with an
 * optional view and icon.
 */
package com.evlania.bird.model

import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.Keep

@Keep
class AppInfo {
    var name = ""
    var packageName = ""
    var activityName: String? = ""
    var uri: String? = null
    var view: View? = null
    var appDrawable: Drawable? = null

    /**
     * Equality checks only the four identity fields and ignores view and appDrawable.
     */
    override fun equals(other: Any?): Boolean = other != null
            && packageName == (other as AppInfo).packageName
            && name == other.name
            && activityName == other.activityName
            && uri == other.uri


    /**
     * A null activityName or uri appears as "null" in the concatenated string before hashing.
     */
    fun getSign(): String {
        return (name + packageName + activityName + uri).hashCode().toString()
    }

    /**
     * Uses a subset of the fields that equals compares, so equal objects get equal hashes.
     */
    override fun hashCode(): Int {
        return (packageName + name).hashCode()
    }
}
