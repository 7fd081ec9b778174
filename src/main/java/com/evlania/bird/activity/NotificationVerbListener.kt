/*
 * Verb toggle listener that stores the new value in BirdConfig.birdVerb.
 */
package com.evlania.bird.activity

import com.evlania.bird.app.BirdConfig

object NotificationVerbListener : (Boolean) -> Unit {
  override fun invoke(check: Boolean) {
    onNotificationVerbChanged(check)
  }

  private fun onNotificationVerbChanged(check: Boolean) {
    BirdConfig.birdVerb = check
  }
}
