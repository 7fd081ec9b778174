/*
 * Shows the about screen: it puts "v." before the version name looked up for this package, opens
 * the privacy screen on tap, and sends the app's store page URL to whichever app handles a view
 * intent.
 */
package com.evlania.bird.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.evlania.bird.R

import unnamed.AppUtils
import unnamed.onClick

class AboutBirdActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_about)

    findViewById<TextView>(R.id.tv_about_version).text = "v." + AppUtils.getVersionName(this, packageName)
    //隐私政策
    findViewById<TextView>(R.id.tv_main_privacy).onClick {
      //隐私
      startActivity(Intent(this@AboutBirdActivity, PrivacyActivity::class.java))
    }
    //去酷安
    findViewById<CardView>(R.id.cv_goto_coolapk).onClick {
      val url = "https://www.coolapk.com/apk/com.evlania.bird"
      // ACTION_VIEW with an https URI lets the system choose the handling app; startActivity
      // throws ActivityNotFoundException if no app can handle it.
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
      startActivity(intent)
    }
  }

}
