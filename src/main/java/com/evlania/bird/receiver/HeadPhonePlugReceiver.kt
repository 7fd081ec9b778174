/*
 * Reports headphone connections to a single callback as a battery level and a display name. A
 * wired plug with state 1 reports level 100 at once. For Bluetooth, an ACL connect opens a
 * 12-second pending window. The first headset-profile state change in that window starts polling
 * the headset battery level every 300 ms until it differs from 100 or the retries run out. The
 * callback then receives the level and the headset name, or a string resource when there is no
 * name. The receiver instance and callback live in the companion object.
 */
package com.evlania.bird.receiver

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import com.evlania.bird.R
import com.evlania.bird.app.BirdApplication
import unnamed.AudioState
import unnamed.getConnectedHeadsetName

class HeadPhonePlugReceiver : BroadcastReceiver() {

    companion object HeadPhoneRegistrar {
        private var instance: HeadPhonePlugReceiver? = null
        private var callback: ((level: Int, name: String) -> Unit)? = null
        private var headsetConnected = false

        fun register(context: Context, callback: ((level: Int, name: String) -> Unit)?) {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_HEADSET_PLUG)
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            if (instance == null) {
                instance = HeadPhonePlugReceiver()
            }
            context.registerReceiver(
                instance, filter
            )
            // The callback is stored after registration, so an event delivered during registration
            // would still see the previous callback.
            HeadPhonePlugReceiver.callback = callback

        }

        fun unregister(context: Context) {
            instance?.let {
                context.unregisterReceiver(instance)
                instance = null
                callback = null
            }
        }
    }

    /**
     * 延迟12秒重置pending
     */
    private val resetHandler = Handler()

    /**
     * 延迟查询耳机型号
     */
    private val messageHandler: Handler = Handler {
        // Trace: the first message makes the count 1. While the level reads 100 it reposts, up to
        // count 10. At count 11 it reports. That gives at most 11 reads about 300 ms apart, and
        // the count returns to 0 afterwards.
        messageCount += 1
        val level = AudioState.headsetBatteryLevel()
        // 为获取到真确的level重试10次
        if (messageCount <= 10 && level == 100) {
            sendDelayedMessage()
        } else {
            val name = getConnectedHeadsetName()
            callback?.invoke(level, name ?: BirdApplication.appContext.getString(R.string.headset))
            messageCount = 0
        }
        true
    }
    /**
     * A non-zero count means a polling chain is in progress. The check before sendEmptyMessage
     * relies on this to avoid starting a second chain.
     */
    private var messageCount = 0
    private var pending = false

    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action == null) {
            return
        }
        when (action) {
            Intent.ACTION_HEADSET_PLUG -> {
                if (intent.hasExtra("state")) {
                    val state = intent.getIntExtra("state", 0)
                    if (state == 1) {
                        // Wired headsets have no level query here, so a fixed 100 and a fixed
                        // label are sent.
                        callback?.invoke(100, "耳机")
                    }
                }
            }
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                // Each new ACL connect restarts the 12-second timer rather than adding another
                // one.
                pending = true
                resetHandler.removeCallbacksAndMessages(null)
                resetHandler.postDelayed({
                    clearPending()
                }, 12000)
            }

            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                try {
                    // 获取headset连接状态
                    val state = adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                    if (state != BluetoothProfile.STATE_DISCONNECTED) {
                        headsetConnected = true
                        if (pending) {
                            // Clearing pending means only the first non-disconnected state in a
                            // window triggers polling.
                            pending = false
                            if (messageCount == 0) {
                                messageHandler.sendEmptyMessage(0)
                            }
                        }
                    } else {
                        headsetConnected = false
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun clearPending() {
        pending = false
    }

    /**
     * 一定延时发送消息
     */
    private fun sendDelayedMessage() {
        messageHandler.sendEmptyMessageDelayed(0, 300)
    }
}
