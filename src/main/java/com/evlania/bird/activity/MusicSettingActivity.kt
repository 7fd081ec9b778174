/*
 * Settings screen for the music feature that shows the stored toggle values and reacts when they
 * change. onCreate inflates the layout before setupViews runs, because setupViews finds its rows
 * in that layout through findCachedView, which stores each lookup in viewCache. Turning the enable
 * switch on or off saves BirdConfig.musicSwitch and broadcasts ACTION_MUSIC_SWITCH, and turning it
 * on also starts the session manager. MusicWordListener handles the word toggle, and tapping the
 * black list row opens a dialog listing the installed apps.
 */
package com.evlania.bird.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.evlania.bird.R
import com.evlania.bird.app.BirdConfig
import com.evlania.bird.service.BirdNotificationService
import com.evlania.bird.util.BirdSpec
import com.evlania.bird.view.CommonSettingView
import unnamed.AccessHelper
import unnamed.AppListManager
import unnamed.BlackListDialog
import unnamed.EventBus

class MusicSettingActivity : AppCompatActivity() {
  private val viewCache = mutableMapOf<Int, View>()

  fun setupViews() {
    // The saved states are applied before this screen's listeners are attached below, so loading
    // them cannot write to the config or send a broadcast.
    findCachedView<CommonSettingView>(R.id.csv_music_enable)!!.setChecked(BirdConfig.musicSwitch)
    findCachedView<CommonSettingView>(R.id.csv_music_word)!!.setChecked(BirdConfig.musicWord)

    if (BirdSpec.musicSwitch) {
      BirdNotificationService.sessionManager.start( applicationContext)
    }

    // The session manager is started only when the switch turns on; turning it off saves the value
    // and broadcasts it but does not stop anything here.
    findCachedView<CommonSettingView>(R.id.csv_music_enable)!!.onItemCheckedListener = { check ->
      BirdConfig.musicSwitch = check
      if (check) {
        BirdNotificationService.sessionManager.start(applicationContext)
      }

      EventBus.sendBroadcast(
        "ACTION_MUSIC_SWITCH",
        mapOf("value" to check)
      )
    }

    findCachedView<CommonSettingView>(R.id.csv_music_word)!!.onItemCheckedListener = MusicWordListener

    // A new dialog with a fresh app list is built on every tap and shown under the tag
    // "chooseDialog".
    findCachedView<CommonSettingView>(R.id.csv_music_black_list)!!.onItemClickListener = {
      val blackListDialog = BlackListDialog()
      blackListDialog.appList = AppListManager.getInstalledApps()
      blackListDialog.title = applicationContext.getString(R.string.black_dialog_title)
      blackListDialog.show(supportFragmentManager, "chooseDialog")
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_music_setting)
    setupViews()
  }

  override fun onResume() {
    super.onResume()
    AccessHelper.track(this)
  }

  // Looks a view up by id once and caches it
  fun<T: View> findCachedView(id: Int): T? {
    // Only views that are found get cached, so an id missing from the layout is looked up again on
    // every call.
    var view = viewCache[id]
    if (view == null) {
      view = findViewById<T>(id)
      if (view != null) {
        viewCache[id] = view
      }
    }
    // The result is null if nothing was found or the view is not a T, and the !! at each caller
    // then throws.
    return view as? T
  }
}
