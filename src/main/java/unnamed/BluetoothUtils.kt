/*
 * Finds the first bonded Bluetooth device that is both connected and of a headset class, and
 * exposes its name. getConnectedHeadsetName delegates to getConnectedHeadset, which filters with
 * isHeadsetDeviceClass. Any failure yields null.
 */
@file:JvmName("BluetoothUtils")

package unnamed

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice

@SuppressLint("MissingPermission")
fun getConnectedHeadsetName(): String? = getConnectedHeadset()?.name

/**
 * The first connected bonded device with a headset class, or null.
 */
fun getConnectedHeadset(): BluetoothDevice? {
    // With no adapter, reading bondedDevices throws, and the outer catch makes the function return
    // null.
    val adapter = BluetoothAdapter.getDefaultAdapter()
    try {
        val devices = adapter.bondedDevices
        if (devices != null && devices.size > 0) {
            // Devices are checked in the set's iteration order, so with several connected headsets
            // the first one found wins.
            for (device in devices.toList()) {
                try {
                    // isConnected is called by reflection. A failure for one device is logged and
                    // the loop moves on to the next device.
                    val method = BluetoothDevice::class.java.getDeclaredMethod("isConnected")
                    method.isAccessible = true
                    val connected = method.invoke(device) as Boolean
                    val deviceClass = device.bluetoothClass.deviceClass

                    if (connected && isHeadsetDeviceClass(deviceClass)) {
                        return device
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

fun isHeadsetDeviceClass(deviceClass: Int): Boolean {
    // Only HiFi audio, wearable headset and headphones classes count.
    return deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO
            || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
            || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
}
