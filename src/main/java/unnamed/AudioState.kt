package unnamed

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

object AudioState {
    /**
     * Battery level of the connected Bluetooth headset, read through the hidden isConnected and
     * getBatteryLevel. 100 means unknown: no headset, no level yet, or no access.
     */
    @SuppressLint("MissingPermission")
    fun currentState(): Int {
        try {
            val devices = BluetoothAdapter.getDefaultAdapter()?.bondedDevices ?: return 100
            for (device in devices) {
                val connected = BluetoothDevice::class.java.getDeclaredMethod("isConnected")
                    .apply { isAccessible = true }.invoke(device) as Boolean
                if (connected && isHeadsetDeviceClass(device.bluetoothClass.deviceClass)) {
                    val level = BluetoothDevice::class.java.getDeclaredMethod("getBatteryLevel")
                        .apply { isAccessible = true }.invoke(device) as Int
                    return if (level in 0..100) level else 100
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 100
    }
}
