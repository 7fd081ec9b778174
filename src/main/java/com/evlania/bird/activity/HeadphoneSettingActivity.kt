/*
 * Settings screen for the headphone user name. On creation the name row shows the stored name as
 * its tips. Tapping the row opens an input dialog, and the dialog passes the confirmed text to a
 * HeadphoneUserUpdater, which saves it and refreshes the same row.
 */
package com.evlania.bird.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.evlania.bird.R
import com.evlania.bird.app.BirdConfig
import com.evlania.bird.util.BirdSpec
import com.evlania.bird.view.CommonSettingView

import unnamed.CommonInputDialog

class HeadphoneSettingActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_head_phone_setting)
    setupHeadPhoneUser()
  }

  fun setupHeadPhoneUser() {
    // The tips are read from BirdConfig, while the dialog's default text is read from BirdSpec.
    findViewById<CommonSettingView>(R.id.csv_head_phone_name).setTips(BirdConfig.headPhoneUser)
    findViewById<CommonSettingView>(R.id.csv_head_phone_name).onItemClickListener = {
      val commonInputDialog = CommonInputDialog()
      commonInputDialog.setDefaultText(BirdSpec.headPhoneUser)
      commonInputDialog.setOnInputListener(HeadphoneUserUpdater(this))
      commonInputDialog.show(supportFragmentManager, "CommonInputDialog")
    }
  }
}
