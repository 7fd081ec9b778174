/*
 * Tests app-level wiring outside the screens. It covers the boot broadcast starting
 * BirdFloatService according to the accessibility settings, and BirdApplication start-up reading
 * the channel, the saved settings and the music black list. It also covers the package-added
 * broadcast reloading the app list, the app list filtering and sorting, the black list surviving a
 * save and reload, BirdConfig pushing values into BirdSpec, and the notification listener
 * permission check. `install` adds fake packages to Robolectric's package manager, and `waitFor`
 * polls asynchronous work while running the main looper.
 */
package com.evlania.bird.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import com.evlania.bird.service.BirdFloatService
import com.evlania.bird.util.BirdSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import unnamed.AccessHelper
import unnamed.ApiClient
import unnamed.AppListManager

@RunWith(RobolectricTestRunner::class)
class ConfigAndAppsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the app's accessibility service as a flattened component name, which is the form the
     * secure setting lists.
     */
    private val ours = "com.evlania.bird/com.evlania.bird.service.BirdAccessibilityService"

    /** Installs [pkg] labelled [label]; a launchable one gets a MAIN/LAUNCHER activity. */
    private fun install(pkg: String, label: String, launchable: Boolean = true) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        // A package that is not launchable stays installed but gets no launcher activity, so lists
        // that keep only launchable apps skip it.
        if (!launchable) return
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun waitFor(done: () -> Boolean) {
        // This polls up to 500 times, 10 ms each, about 5 s in all. It idles the main looper every
        // round so work posted to it can finish, and the final assert fails if the condition never
        // became true.
        repeat(500) { if (!done()) { Thread.sleep(10); ShadowLooper.idleMainLooper() } }
        assertTrue(done())
    }

    /**
     * Writes both accessibility settings, sends the boot broadcast, and reports whether a service
     * was started; if one was, it must be BirdFloatService.
     */
    private fun bootStartsService(enabled: Int, services: String): Boolean {
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, enabled)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        // nextStartedService removes what it returns, so each call sees only the service started
        // by this boot broadcast.
        val started = shadowOf(app).nextStartedService ?: return false
        assertEquals(BirdFloatService::class.java.name, started.component!!.className)
        return true
    }

    @Test
    fun bootStartsFloatServiceOnlyWithAccessibilityEnabled() {
        // First, accessibility is off even though our service is listed; second, it is on but only
        // another service is listed; third, ours is the second entry of a colon-separated list.
        assertFalse(bootStartsService(0, ours))
        assertFalse(bootStartsService(1, "com.other/.Reader"))
        assertTrue(bootStartsService(1, "com.other/.Reader:$ours"))
    }

    @Test
    fun startUpReadsChannelSavedSettingsAndBlacklist() {
        // The saved values are written first, and the in-memory copies are blanked below, so the
        // assertions can only pass if onCreate reads them back.
        BirdConfig.musicBlackList = "com.a,com.b"
        BirdConfig.headPhoneUser = "Tim"
        AppListManager.musicBlackSet.clear()
        BirdSpec.headPhoneUser = ""
        ApiClient.channel = ""

        (app as BirdApplication).onCreate()
        assertEquals("official", ApiClient.channel)
        assertEquals("Tim", BirdSpec.headPhoneUser)
        assertTrue(AppListManager.musicBlackSet.containsAll(listOf("com.a", "com.b")))
        // The first change keeps the saved entries.
        AppListManager.setMusicBlocked("com.c", true)
        // The saved list is split on commas and compared as a set, because its order is not
        // checked.
        assertEquals(setOf("com.a", "com.b", "com.c"), BirdConfig.musicBlackList.split(",").toSet())
    }

    @Test
    fun packageAddedReloadsTheAppList() {
        // Overlay drawing is allowed before the service is created, as BirdFloatServiceTest also
        // does before each of its tests.
        ShadowSettings.setCanDrawOverlays(true)
        val service = Robolectric.buildService(BirdFloatService::class.java).create()
        install("com.fresh.app", "Fresh")
        // The package name travels in the data URI using the package: scheme.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.fresh.app")))
        // The test passes only once the reloaded list contains the new package.
        waitFor { AppListManager.installedApps.any { it.packageName == "com.fresh.app" } }
        service.destroy()
    }

    @Test
    fun appListKeepsLaunchableAppsSortedByNameAndBlacklistRoundTrips() {
        // The labels are out of order against the package names: Zed, Able and Mid must come back
        // as Able, Mid, Zed.
        install("com.a", "Zed")
        install("com.b", "Able")
        install("com.hidden", "Alpha", launchable = false)
        install("com.c", "Mid")
        var ok: Boolean? = null
        AppListManager.loadApps(app) { ok = it }
        waitFor { ok != null }
        assertEquals(true, ok)
        val names = AppListManager.getInstalledApps().map { it.name }
        // The filter drops every other installed package, so only the relative order of these
        // three labels is checked.
        assertEquals(listOf("Able", "Mid", "Zed"), names.filter { it in setOf("Zed", "Able", "Mid") })
        assertFalse("Alpha" in names)

        // Three packages are blocked and one is then unblocked; clearing the set and reloading
        // proves that the saved list holds exactly the other two.
        listOf("com.a", "com.b", "com.c").forEach { AppListManager.setMusicBlocked(it, true) }
        AppListManager.setMusicBlocked("com.b", false)
        AppListManager.musicBlackSet.clear()
        AppListManager.loadMusicBlackList()
        assertTrue(AppListManager.musicBlackSet.containsAll(listOf("com.a", "com.c")))
        assertFalse("com.b" in AppListManager.musicBlackSet)
    }

    @Test
    fun configPersistsEachSettingUnderItsOwnKeyAndSyncsBirdSpec() {
        BirdConfig.apply {
            pointerSize = 31; pointerSizeWidth = 32; pointerTopMargin = 33; pointerEdgeMargin = 34
            pointerPosition = 2; screenRadius = 35; birdVerb = false; birdNotification = true
            musicSwitch = false; musicWord = true; headPhoneUser = "Ann"
        }
        // These values are read before any reset, so they show that the BirdConfig setters already
        // pushed each value into BirdSpec.
        val spec = listOf(BirdSpec.pointerSize, BirdSpec.pointerSizeWidth, BirdSpec.pointerTopMargin, BirdSpec.pointerEdgeMargin, BirdSpec.pointerPosition, BirdSpec.screenRadius)
        // Zeroing BirdSpec first proves that initConfig reads the saved values back.
        BirdSpec.apply { pointerSize = 0; pointerSizeWidth = 0; pointerTopMargin = 0; pointerEdgeMargin = 0; pointerPosition = 0; screenRadius = 0 }
        BirdSpec.initConfig()
        val saved = listOf(31, 32, 33, 34, 2, 35)
        assertEquals(saved, spec)
        assertEquals(saved, listOf(BirdSpec.pointerSize, BirdSpec.pointerSizeWidth, BirdSpec.pointerTopMargin, BirdSpec.pointerEdgeMargin, BirdSpec.pointerPosition, BirdSpec.screenRadius))
        assertEquals(listOf(false, true, false, true, "Ann"), listOf(BirdSpec.birdVerb, BirdSpec.birdNotification, BirdSpec.musicSwitch, BirdSpec.musicWord, BirdSpec.headPhoneUser))
    }

    @Test
    fun notificationPermissionReadsEnabledListeners() {
        fun listeners(value: String): Boolean {
            // This is the raw key of the secure setting that lists enabled notification listeners,
            // written as a colon-separated list.
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", value)
            return AccessHelper.hasNotificationPermission(app)
        }
        // The cases are an empty list, a list with only another app's listener, and that listener
        // followed by ours.
        assertFalse(listeners(""))
        assertFalse(listeners("com.other/com.other.Listener"))
        assertTrue(listeners("com.other/com.other.Listener:com.evlania.bird/com.evlania.bird.service.BirdNotificationService"))
    }
}
