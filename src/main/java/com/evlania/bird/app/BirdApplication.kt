/*
 * Sets up process-wide state when the app starts. Android calls attachBaseContext before onCreate,
 * so the base context is already stored in the companion and in BirdConfig, and bound to the
 * overlay manager, before onCreate sets the channel, crash reporting, vibration, BirdSpec, media
 * keys and AppInitializer.
 */
package com.evlania.bird.app

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import com.evlania.bird.util.BirdSpec
import com.tencent.bugly.crashreport.CrashReport
import unnamed.ApiClient
import unnamed.AppInitializer
import unnamed.MediaKeyController
import unnamed.OverlayWindowManager
import unnamed.VibratorHelper

class BirdApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        ApiClient.channel = getChannel()
        initCrashReport()

        VibratorHelper.instance.initVibrator(applicationContext)
        BirdSpec.initConfig()

        MediaKeyController.init(applicationContext)
        AppInitializer.start()

    }

    /**
     * Reads the BIRD_CHANNEL string from this package's application meta-data. If the package
     * lookup throws NameNotFoundException, the exception is swallowed and the empty string is
     * returned.
     */
    fun getChannel(): String {
        var channel = ""
        try {
            val info = packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA
            )
            // A missing meta-data entry leaves the channel empty
            val value = info.metaData.getString("BIRD_CHANNEL")
            if (value != null) {
                channel = value
            }
        } catch (e: PackageManager.NameNotFoundException) {

        }
        return channel
    }

    fun initCrashReport() {
        val strategy = CrashReport.UserStrategy(this)
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false, strategy)
    }

    /**
     * Holds the base context captured in attachBaseContext; reading appContext before that throws
     * UninitializedPropertyAccessException because the field is lateinit.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        private lateinit var mContext: Context

        val appContext: Context
            get() = mContext
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // BirdConfig needs this context before any of its properties can be read.
        mContext = base
        BirdConfig.initContext(base)
        OverlayWindowManager.instance.bindSystemWindowManager(base)
    }
}
