/*
 * Settings screen for the bird notification toggles. onCreate inflates the layout first, and
 * setupViews then reads BirdConfig.birdNotification and BirdConfig.birdVerb into the two rows. It
 * attaches NotificationSwitchListener and NotificationVerbListener only after the rows show their
 * saved state. Each listener writes its value straight back to BirdConfig and sends no broadcast.
 */
package com.evlania.bird.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.evlania.bird.R
import com.evlania.bird.app.BirdConfig
import com.evlania.bird.view.CommonSettingView
import unnamed.AccessHelper

class NotificationSettingActivity : AppCompatActivity() {
  private val viewCache = mutableMapOf<Int, View>()

  fun setupViews() {
    findCachedView<CommonSettingView>(R.id.csv_notification_enable)!!.setChecked(BirdConfig.birdNotification)
    findCachedView<CommonSettingView>(R.id.csv_notification_verb)!!.setChecked(BirdConfig.birdVerb)

    findCachedView<CommonSettingView>(R.id.csv_notification_enable)!!.onItemCheckedListener = NotificationSwitchListener
    findCachedView<CommonSettingView>(R.id.csv_notification_verb)!!.onItemCheckedListener = NotificationVerbListener
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_notification_setting)
    setupViews()
  }

  override fun onResume() {
    super.onResume()
    AccessHelper.track(this)
  }

  // Looks a view up by id once and caches it
  fun<T: View> findCachedView(id: Int): T? {
    // A view is cached only after it is found. An id that is not in the layout is searched for
    // again on each call, and the !! at the callers turns that null into an exception.
    var view = viewCache[id]
    if (view == null) {
      view = findViewById<T>(id)
      if (view != null) {
        viewCache[id] = view
      }
    }
    return view as? T
  }
}
