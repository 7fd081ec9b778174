/*
 * Delivers screen-off and user-present broadcasts to listeners, keyed by the Context that
 * registered them. Each Context gets its own receiver instance and listener entry in two companion
 * maps. On a broadcast, a receiver looks up which contexts map to itself and calls only their
 * listeners.
 */
package com.evlania.bird.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class ScreenBroadcastReceiver : BroadcastReceiver() {

    companion object ScreenRegistrar {
        /**
         * Contexts are map keys here, so a Context stays referenced until unregister removes it.
         */
        private val receivers = mutableMapOf<Context, ScreenBroadcastReceiver>()
        private val listeners = mutableMapOf<Context, ScreenStateListener?>()

        fun register(context: Context, listener: ScreenStateListener?) {
            // Registering the same Context again replaces its listener and reuses its existing
            // receiver.
            listeners[context] = listener
            // 屏幕状态广播接收者
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_USER_PRESENT)
            if (receivers[context] == null) {
                receivers[context] = ScreenBroadcastReceiver()
            }
            context.registerReceiver(receivers[context], filter)
        }

        fun unregister(context: Context) {
            // The receiver is unregistered only if one was stored for this Context. The listener
            // entry is removed either way.
            receivers.remove(context)?.let { context.unregisterReceiver(it) }
            listeners.remove(context)
        }
    }

    interface ScreenStateListener {
        fun onUserPresent()
        fun onScreenOff()
    }

    /**
     * Holds the action of the most recent broadcast. It is only read within the same onReceive
     * call.
     */
    private var action: String? = null

    override fun onReceive(context: Context, intent: Intent) {
        action = intent.action

        if (Intent.ACTION_SCREEN_OFF == action) {
            // Each receiver notifies only the listener registered with it, so each listener gets
            // one call per broadcast.
            for ((key, value) in listeners) {
                if (receivers[key] === this) value?.onScreenOff()
            }
        } else if (Intent.ACTION_USER_PRESENT == action) {
            for ((key, value) in listeners) {
                if (receivers[key] === this) value?.onUserPresent()
            }
        }
    }

}
