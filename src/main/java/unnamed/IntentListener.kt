/*
 * Callback that EventBus.sendBroadcast invokes with each Intent it builds.
 */
package unnamed

import android.content.Intent

interface IntentListener {
    fun onReceive(intent: Intent)
}
