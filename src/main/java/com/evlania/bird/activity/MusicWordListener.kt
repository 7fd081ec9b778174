/*
 * Function object used as the music word toggle listener: it saves the value to
 * BirdConfig.musicWord and broadcasts it as ACTION_MUSIC_WORD.
 */
package com.evlania.bird.activity

import com.evlania.bird.app.BirdConfig
import unnamed.EventBus

object MusicWordListener : (Boolean) -> Unit {
  override fun invoke(check: Boolean) {
    onMusicWordChanged(check)
  }

  private fun onMusicWordChanged(check: Boolean) {
    // 音乐文案
    BirdConfig.musicWord = check

    EventBus.sendBroadcast(
      "ACTION_MUSIC_WORD",
      mapOf("value" to check)
    )
  }
}
