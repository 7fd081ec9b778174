/*
 * Notification toggle listener that stores the new value in BirdConfig.birdNotification.
 */
package com.evlania.bird.activity

import com.evlania.bird.app.BirdConfig

object NotificationSwitchListener : (Boolean) -> Unit {
  override fun invoke(check: Boolean) {
    onNotificationSwitchChanged(check)
  }

  private fun onNotificationSwitchChanged(check: Boolean) {
    BirdConfig.birdNotification = check
  }
}
