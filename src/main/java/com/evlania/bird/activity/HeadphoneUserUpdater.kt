/*
 * Callback for the headphone name dialog. Because it is a (String) -> Unit, it can be passed
 * straight to setOnInputListener. Each call stores the name in BirdConfig, then rewrites the
 * activity's name row.
 */
package com.evlania.bird.activity

import com.evlania.bird.R
import com.evlania.bird.app.BirdConfig
import com.evlania.bird.util.BirdSpec
import com.evlania.bird.view.CommonSettingView

class HeadphoneUserUpdater(private val activity: HeadphoneSettingActivity) : (String) -> Unit {
  override fun invoke(name: String) {
    onUserNameChanged(name)
  }

  fun onUserNameChanged(name: String) {
    BirdConfig.headPhoneUser = name
    activity.findViewById<CommonSettingView>(R.id.csv_head_phone_name).setTips(BirdSpec.headPhoneUser)
  }

}
