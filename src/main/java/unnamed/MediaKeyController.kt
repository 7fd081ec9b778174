/*
 * Sends media keys (previous, next, play/pause and play) to the system through AudioManager, each
 * as a down event followed by an up event, and reports whether music is active. init must run
 * first: audioManager is lateinit, so any other call made before init throws.
 */
package unnamed

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent

object MediaKeyController {
    /**
     * Shared by every method. It is set only by init.
     */
    lateinit var audioManager: AudioManager

    //上一首
    fun sendPrevious() {
        val keyDown = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        val keyUp = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        // The down event is sent before the up event, so receivers see one complete key press.
        audioManager.dispatchMediaKeyEvent(keyDown)
        audioManager.dispatchMediaKeyEvent(keyUp)
    }

    //下一首
    fun sendNext() {
        val keyDown = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)
        val keyUp = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)
        audioManager.dispatchMediaKeyEvent(keyDown)
        audioManager.dispatchMediaKeyEvent(keyUp)
    }

    //播放或暂停
    fun sendPlayPause() {
        val keyDown = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        val keyUp = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        audioManager.dispatchMediaKeyEvent(keyDown)
        audioManager.dispatchMediaKeyEvent(keyUp)
    }

    //播放
    fun sendPlay() {
        val keyDown = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)
        val keyUp = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY)
        audioManager.dispatchMediaKeyEvent(keyDown)
        audioManager.dispatchMediaKeyEvent(keyUp)
    }

    /**
     * Any Context is accepted. Calling init again replaces the stored AudioManager.
     */
    fun init(context: Context) {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    //判断音频输出是否处在活跃状态
    fun isMusicActive(): Boolean {
        // Reflects audio from any app, not only this one.
        return audioManager.isMusicActive
    }
}
