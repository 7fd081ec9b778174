/*
 * Delivers broadcast-style Intents to in-process listeners grouped under any key, without the
 * Android broadcast system. sendBroadcast copies the data map into extras and calls every listener
 * in every group synchronously on the calling thread. Values that are not Int, Double, String,
 * Long, Float or Boolean are stored as their toString(). Registering the same group again appends
 * to its list, and unregisterListeners drops the whole group.
 */
package unnamed

import android.content.Intent

object EventBus {
    @JvmField
    val listenersByGroup = mutableMapOf<Any, MutableList<IntentListener>>()

    fun registerListeners(
        group: Any,
        listeners: List<IntentListener>
    ) {
        if (listenersByGroup[group] == null) {
            listenersByGroup[group] = mutableListOf()
        }
        listenersByGroup[group]?.addAll(listeners)
    }

    fun sendBroadcast(key: String, data: Map<String, Any>? = null) {
        val intent = Intent(key)
        if (data != null)
            for ((k, v) in data) {
                when (v) {
                    is Int -> intent.putExtra(k, v)
                    is Double -> intent.putExtra(k, v)
                    is String -> intent.putExtra(k, v)
                    is Long -> intent.putExtra(k, v)
                    is Float -> intent.putExtra(k, v)
                    is Boolean -> intent.putExtra(k, v)
                    else -> intent.putExtra(k, v.toString())
                }
            }
        for (listeners in listenersByGroup.values) {
            for (listener in listeners) {
                listener.onReceive(intent)
            }
        }
    }

    fun unregisterListeners(group: Any) {
        listenersByGroup[group]?.clear()
        listenersByGroup.remove(group)
    }
}
