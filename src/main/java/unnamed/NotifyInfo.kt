/*
 * Mutable holder for one notification's package, title, content, app icon and pending intent.
 * Strings default to empty, and the icon and intent default to null.
 */
package unnamed

import android.app.PendingIntent
import android.graphics.drawable.Drawable

class NotifyInfo {

    var packageName: String = ""

    var title: String = "" //通知标题

    var content: String = ""//通知内容
    var appDrawable:Drawable? = null

    var intent: PendingIntent? = null
    override fun toString(): String {
        return "BirdNotifyBean(packageName='$packageName', title='$title', content='$content', appDrawable=$appDrawable, intent=$intent)"
    }
}
