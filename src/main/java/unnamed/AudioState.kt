/*
 * Reads a connected headset's battery level by reflection, falling back to 100 whenever the level
 * can't be read.
 */
package unnamed

import android.bluetooth.BluetoothDevice

object AudioState {
    /**
     * Battery level of the connected Bluetooth headset, read through the hidden getBatteryLevel.
     * 100 means unknown: no headset, no level yet, or no access.
     */
    fun headsetBatteryLevel(): Int {
        try {
            val device = getConnectedHeadset() ?: return 100
            // Any failure here, such as a missing method or a result that is not an Int, ends in
            // the catch and gives 100.
            val level = BluetoothDevice::class.java.getDeclaredMethod("getBatteryLevel")
                .apply { isAccessible = true }.invoke(device) as Int
            // Out-of-range levels such as -1 become 100.
            return if (level in 0..100) level else 100
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 100
    }
}
