/*
 * Turns system battery broadcasts into three listener events: Low, Charge and Complete. One shared
 * receiver instance and one listener are held in the companion object. The receiver keeps the last
 * computed percentage, so Low and Charge events report whatever level the most recent
 * BATTERY_CHANGED produced. Low and Complete events are each limited to one per hour.
 */
package com.evlania.bird.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.text.format.DateUtils
import unnamed.PowerUtils

class BatteryReceiver : BroadcastReceiver() {

    companion object BatteryRegistrar {
        private var listener: BatteryListener? = null
        private var instance: BatteryReceiver? = null

        /**
         * Each call replaces the stored listener. A receiver instance is created only if none is
         * held.
         */
        fun register(context: Context, listener: BatteryListener?) {
            BatteryReceiver.listener = listener
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_POWER_CONNECTED)
            filter.addAction(Intent.ACTION_BATTERY_CHANGED)
            filter.addAction(Intent.ACTION_BATTERY_LOW)
            if (instance == null) {
                instance = BatteryReceiver()
            }
            context.registerReceiver(instance, filter)
        }

        /**
         * This does nothing unless a receiver is held. Otherwise it unregisters the receiver and
         * drops both the instance and the listener, so the next register starts fresh.
         */
        fun unregister(context: Context) {
            instance?.let {
                context.unregisterReceiver(instance)
                instance = null
                listener = null
            }
        }
    }

    enum class BatteryEvent {
        Low, Charge, Complete
    }

    /**
     * Until the first BATTERY_CHANGED arrives, Low and Charge events report 100.
     */
    private var level = 100

    /**
     * Starting at 0 lets the first Low or Complete pass the one-hour check right away.
     */
    private var lastLowBatteryTime: Long = 0
    private var lastCompleteTime: Long = 0

    override fun onReceive(context: Context, intent: Intent) {

        when (intent.action) {
            Intent.ACTION_BATTERY_LOW -> {
                // At most one Low event per hour for this receiver instance.
                if (System.currentTimeMillis() - lastLowBatteryTime > DateUtils.HOUR_IN_MILLIS) {
                    lastLowBatteryTime = System.currentTimeMillis()
                    listener?.onBatteryEvent(level, BatteryEvent.Low)
                }
            }

            Intent.ACTION_POWER_CONNECTED -> {
                listener?.onBatteryEvent(level, BatteryEvent.Charge)
            }

            Intent.ACTION_BATTERY_CHANGED -> {
                val rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                try {
                    // Integer percent, for example rawLevel 45 with scale 50 gives 90. A scale of
                    // 0 throws ArithmeticException, which the catch below prints, and level keeps
                    // its previous value.
                    level = rawLevel * 100 / scale

                    // A level of 100 alone is not enough: PowerUtils must also confirm a full
                    // charge before the hourly Complete event fires.
                    if (level >= 100 && System.currentTimeMillis() - lastCompleteTime > DateUtils.HOUR_IN_MILLIS) {
                        if (PowerUtils.isFullyCharged(context)) {
                            lastCompleteTime = System.currentTimeMillis()
                            listener?.onBatteryEvent(level, BatteryEvent.Complete)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


    interface BatteryListener {
        fun onBatteryEvent(level: Int, event: BatteryEvent)
    }
}
