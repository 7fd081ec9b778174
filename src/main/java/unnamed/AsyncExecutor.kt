/*
 * Hands blocks to the main thread through one Handler on the main looper.
 */
package unnamed

import android.os.Handler
import android.os.Looper

object AsyncExecutor {
    /**
     * Handler.post always queues, so even a call made on the main thread runs the block later, not
     * inline.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs the block on the main thread.
     */
    fun execute(block: () -> Unit) {
        mainHandler.post(block)
    }
}
