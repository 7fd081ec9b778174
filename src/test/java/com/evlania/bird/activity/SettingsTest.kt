/*
 * Drives the settings screens end to end and checks that each change lands in both BirdConfig and
 * BirdSpec, shows again when the screen is reopened, and has its side effects. Before each test
 * the class subscribes to two buses. The unnamed EventBus hands intents to an IntentListener,
 * which collects them in `intents`, and greenrobot's default bus delivers SessionEvent, which is
 * counted in `sessionEvents`. After each test both registrations are removed. The helpers open an
 * activity already resumed, find setting rows and their switches, send real touch taps, walk view
 * trees, and fetch the AlertDialog behind a tagged DialogFragment.
 */
package com.evlania.bird.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.evlania.bird.R
import com.evlania.bird.app.BirdConfig
import com.evlania.bird.service.BirdNotificationService
import com.evlania.bird.util.BirdSpec
import com.evlania.bird.view.BlackAppView
import com.evlania.bird.view.CommonSettingView
import org.greenrobot.eventbus.EventBus as Bus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import unnamed.AppListManager
import unnamed.EventBus
import unnamed.IntentListener
import unnamed.LoadingDialogFragment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * This is a getter, so each use reads the application Robolectric has set up for the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test method, so this list starts empty in every test.
     */
    private val intents = mutableListOf<Intent>()
    private var sessionEvents = 0

    @Subscribe
    fun onSession(e: BirdNotificationService.SessionEvent) {
        sessionEvents++
    }

    @Before
    fun listen() {
        // Only intents delivered through this listener are recorded; the music test reads their
        // actions and extras.
        EventBus.registerListeners(this, listOf(object : IntentListener {
            override fun onReceive(intent: Intent) {
                intents.add(intent)
            }
        }))
        Bus.getDefault().register(this)
    }

    @After
    fun stopListening() {
        // Unregistering stops the buses from calling back into the instance of a finished test.
        EventBus.unregisterListeners(this)
        Bus.getDefault().unregister(this)
    }

    private fun <T : Activity> open(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    private fun Activity.setting(id: Int): CommonSettingView = findViewById(id)

    private fun CommonSettingView.switch(): Switch = findViewById(R.id.sw_setting)

    /** A finger tap: down and up on the view, then the posted click runs. */
    private fun tap(v: View) {
        // The down event and the up event share the down time t, and the up comes 10 ms later, so
        // the pair reads as a short press.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1f, 1f, 0))
        ShadowLooper.idleMainLooper()
    }

    /**
     * The walk is depth-first with each parent before its children: a group with two leaf children
     * gives [group, child0, child1].
     */
    private fun View.tree(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()

    /**
     * reified keeps T at runtime, so filterIsInstance can check the type.
     */
    private inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

    private fun AppCompatActivity.dialog(tag: String): AlertDialog {
        // Showing a DialogFragment commits a transaction through the main looper; without this
        // idle, findFragmentByTag returns null and the cast throws.
        ShadowLooper.idleMainLooper()
        // This throws if the tag has no fragment, or if the fragment's dialog is not an
        // AlertDialog.
        return (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    @Test
    fun notificationSwitchesSaveAndShowWhenReopened() {
        val screen = open(NotificationSettingActivity::class.java)
        // The defaults are enable off and verb on, so one tap on each switch flips it to the
        // opposite value.
        assertFalse(screen.setting(R.id.csv_notification_enable).getChecked())
        assertTrue(screen.setting(R.id.csv_notification_verb).getChecked())

        tap(screen.setting(R.id.csv_notification_enable).switch())
        tap(screen.setting(R.id.csv_notification_verb).switch())
        // Each flag is checked both in the saved config and in the BirdSpec copy.
        assertTrue(BirdConfig.birdNotification && BirdSpec.birdNotification)
        assertFalse(BirdConfig.birdVerb || BirdSpec.birdVerb)

        // A new activity builds new views, so its checked states can only come from the saved
        // values.
        val again = open(NotificationSettingActivity::class.java)
        assertTrue(again.setting(R.id.csv_notification_enable).getChecked())
        assertFalse(again.setting(R.id.csv_notification_verb).getChecked())
    }

    @Test
    fun musicSwitchesSaveAndTellTheService() {
        val screen = open(MusicSettingActivity::class.java)
        tap(screen.setting(R.id.csv_music_enable).switch())
        tap(screen.setting(R.id.csv_music_word).switch())

        // Intents arrive in tap order; music enable starts on, so its tap turns it off, and word
        // starts off, so its tap turns it on.
        assertEquals(listOf("ACTION_MUSIC_SWITCH", "ACTION_MUSIC_WORD"), intents.map { it.action })
        // Each default is the opposite of the expected value, so a missing "value" extra fails the
        // check.
        assertFalse(intents[0].getBooleanExtra("value", true))
        assertTrue(intents[1].getBooleanExtra("value", false))
        assertFalse(BirdConfig.musicSwitch || BirdSpec.musicSwitch)
        assertTrue(BirdConfig.musicWord && BirdSpec.musicWord)

        val again = open(MusicSettingActivity::class.java)
        assertFalse(again.setting(R.id.csv_music_enable).getChecked())
        assertTrue(again.setting(R.id.csv_music_word).getChecked())
    }

    @Test
    fun blacklistDialogListsAppsAndSavesChecks() {
        val pm = shadowOf(app.packageManager)
        for ((pkg, label) in listOf("com.x.player" to "Player", "com.x.radio" to "Radio")) {
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
            val main = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(main)
            // The MAIN/LAUNCHER filter makes each package launchable; ConfigAndAppsTest shows that
            // the app list drops packages without it.
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // Radio is blocked before the apps load, so its row must start checked.
        AppListManager.setMusicBlocked("com.x.radio", true)
        var loaded = false
        // loadApps reports through a callback, and `loaded` takes the Boolean that the callback
        // receives.
        AppListManager.loadApps(app) { loaded = it }
        // This polls at most 500 times, 10 ms each, which is about 5 s. Every round idles the main
        // looper so that a result posted to it can run, and sleeping stops once loaded is true.
        repeat(500) { if (!loaded) { Thread.sleep(10); ShadowLooper.idleMainLooper() } }
        assertTrue(loaded)

        val screen = open(MusicSettingActivity::class.java)
        // performClick calls the row's click listener directly, with no touch events.
        screen.setting(R.id.csv_music_black_list).performClick()
        val dialog = screen.dialog("chooseDialog")
        // A second idle runs the work the dialog posted while it was being shown, before its views
        // are read.
        ShadowLooper.idleMainLooper()
        val decor = dialog.window!!.decorView
        assertTrue(decor.all<TextView>().any { it.text.toString() == app.getString(R.string.black_dialog_title) })
        val rows = decor.all<BlackAppView>()
            .associateBy { it.findViewById<TextView>(R.id.tv_black_name).text.toString() }
        assertTrue(rows.keys.containsAll(listOf("Player", "Radio")))
        assertTrue(rows.getValue("Radio").findViewById<CheckBox>(R.id.cb_black_check).isChecked)
        val player = rows.getValue("Player").findViewById<CheckBox>(R.id.cb_black_check)
        assertFalse(player.isChecked)

        // Checking Player blocks it, and exactly one SessionEvent must be posted as a result.
        player.performClick()
        assertEquals(1, sessionEvents)
        // Clearing the in-memory set and reloading it proves that both packages were saved, not
        // only held in memory.
        AppListManager.musicBlackSet.clear()
        AppListManager.loadMusicBlackList()
        assertTrue(AppListManager.musicBlackSet.containsAll(listOf("com.x.player", "com.x.radio")))
    }

    @Test
    fun aboutShowsVersionAndOpensPrivacy() {
        val about = open(AboutBirdActivity::class.java)
        assertEquals("v.1.0", about.findViewById<TextView>(R.id.tv_about_version).text.toString())

        about.findViewById<View>(R.id.tv_main_privacy).performClick()
        // nextStartedActivity removes the recorded intent from the shadow's queue as it returns
        // it.
        val next = shadowOf(about).nextStartedActivity
        assertEquals(PrivacyActivity::class.java.name, next.component!!.className)
        // The privacy screen is built from the intent About sent, so it sees exactly what About
        // sent.
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java, next).setup().get()
        val text = privacy.findViewById<TextView>(R.id.tv_privacy_content).text.toString()
        // Both the start of the text and a later heading are checked, so the whole body must be
        // set and not only its first line.
        assertTrue(text.startsWith("一、介绍") && text.contains("六、第三方链接"))
    }

    @Test
    fun headphoneOwnerDialogSavesTrimmedName() {
        // The name is saved before the screen opens, so the row's tip must show it at once.
        BirdConfig.headPhoneUser = "Tim"
        val screen = open(HeadphoneSettingActivity::class.java)
        val item = screen.setting(R.id.csv_head_phone_name)
        assertEquals("Tim", item.findViewById<TextView>(R.id.tv_setting_tips).text.toString())

        item.performClick()
        val dialog = screen.dialog("CommonInputDialog")
        // single() fails if the dialog holds zero EditTexts or more than one.
        val edit = dialog.window!!.decorView.all<EditText>().single()
        assertEquals("Tim", edit.text.toString())
        // The spaces at the ends must be trimmed away, while the space between the words is kept.
        edit.setText("  Ann Lee ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button's work may be posted to the main looper, so the looper runs before
        // anything is read.
        ShadowLooper.idleMainLooper()

        assertEquals("Ann Lee", BirdConfig.headPhoneUser)
        assertEquals("Ann Lee", BirdSpec.headPhoneUser)
        // The open row updates in place, and the newly opened screen below shows that the name was
        // also saved.
        assertEquals("Ann Lee", item.findViewById<TextView>(R.id.tv_setting_tips).text.toString())
        val again = open(HeadphoneSettingActivity::class.java).setting(R.id.csv_head_phone_name)
        assertEquals("Ann Lee", again.findViewById<TextView>(R.id.tv_setting_tips).text.toString())
    }

    @Test
    fun loadingDialogShowsOnceDismissesAndShowsAgain() {
        val host = open(AboutBirdActivity::class.java)
        val fm = host.supportFragmentManager
        // The fragment cannot be cancelled, so only dismiss() removes it.
        val loading = LoadingDialogFragment().apply { isCancelable = false }
        // Showing the same instance twice under one tag must still leave exactly one fragment.
        repeat(2) {
            loading.show(fm, "loading")
            ShadowLooper.idleMainLooper()
        }
        assertEquals(listOf(loading), fm.fragments)
        assertTrue(loading.dialog!!.isShowing)
        assertTrue(loading.dialog!!.findViewById<View>(R.id.lottie_loading) != null)

        // Dismissal is committed through the main looper; afterwards the same instance must be
        // able to show again.
        loading.dismiss()
        ShadowLooper.idleMainLooper()
        assertTrue(fm.fragments.isEmpty())
        loading.show(fm, "loading")
        ShadowLooper.idleMainLooper()
        assertTrue(loading.dialog!!.isShowing)
    }
}
