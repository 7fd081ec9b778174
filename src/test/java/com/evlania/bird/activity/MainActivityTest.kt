/*
 * Drives MainActivity under Robolectric on a 360dp by 780dp xhdpi screen and checks what its
 * controls save, show and start. Each test begins with launch, which sets the disclosure flag,
 * pauses the Choreographer and idles three seconds. It then acts through tap, which sends real
 * touch events through the window root. With frames paused, time moves only through idle, which
 * lets the bird test record every animation state one frame at a time.
 */
package com.evlania.bird.activity

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.evlania.bird.R
import com.evlania.bird.app.BirdConfig
import com.evlania.bird.service.BirdFloatService
import com.evlania.bird.service.BirdNotificationService
import com.evlania.bird.view.CommonSlideItemView
import com.evlania.bird.view.PositionTabView.Position
import com.evlania.bird.view.base.BaseBirdView
import com.evlania.bird.view.base.BaseBirdView.AnimState.*
import com.evlania.bird.view.bird.NewBirdParentView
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import unnamed.EventBus
import unnamed.IntentListener
import unnamed.NumberPickerDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class MainActivityTest {
    /**
     * The application Robolectric built from the manifest, used for resources, shadows and system
     * services.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Helpers shared by the tests; idle moves time in whole 16 ms frames, so idle(100) moves 96 ms
     * and anything under 16 moves nothing.
     */
    companion object {
        /** Lets time pass frame by frame; with a paused Choreographer each step draws one animation frame. */
        fun idle(ms: Long) = repeat((ms / 16).toInt()) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }

        /** A finger tap as Android delivers it: through the window's root, at the view's place on screen. */
        fun tap(v: View) {
            // Scrolls the view into sight inside any scrolling parent first, so its window
            // location is a place a finger could touch.
            v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true)
            // Window coordinates, which is what the root's dispatchTouchEvent expects.
            val p = IntArray(2).also { v.getLocationInWindow(it) }
            // Down and up share one timestamp, so the press can never count as a long press.
            val t = SystemClock.uptimeMillis()
            for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                v.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p[0] + v.width / 2f, p[1] + v.height / 2f, 0))
            }
            // A view posts performClick after ACTION_UP, so one frame of idle lets the click run.
            idle(16)
        }

        fun toast() = ShadowToast.getTextOfLatestToast()
    }

    private fun launch(accepted: Boolean = true): MainActivity {
        // Set before the activity is built, so the activity sees this value from its first
        // lifecycle step.
        BirdConfig.acceptPermission = accepted
        // Frames then come only as the clock moves, so each step of an animation can be seen.
        ShadowChoreographer.setPaused(true)
        // setup runs create, start and resume, and three seconds of frames let the start
        // animations settle.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle(3000) }
    }

    /**
     * Truncates like dpToPx; density is 2 at xhdpi, so dp(25) is 50.
     */
    private fun dp(v: Int) = (v * app.resources.displayMetrics.density).toInt()

    /**
     * The order is left, top, right, bottom.
     */
    private fun margins(v: View) = (v.layoutParams as ViewGroup.MarginLayoutParams)
        .run { listOf(leftMargin, topMargin, rightMargin, bottomMargin) }

    @Test
    fun testButtonsShowEachBirdFromEggThroughGrowToFlight() {
        val a = launch()
        val parent = a.findViewById<NewBirdParentView>(R.id.main_new_bird_parent)
        // Each row holds a test button, its bird and the states expected from the tap on; the
        // notification and music birds also pass through FlyMore.
        for ((button, id, steps) in listOf(
            Triple(R.id.bt_main_test_battery, R.id.new_bird_battery, listOf(Growing, Flying, Fly, Egg)),
            Triple(R.id.bt_main_test_headphone, R.id.new_bird_head_phone, listOf(Growing, Flying, Fly, Egg)),
            Triple(R.id.bt_main_test_notification, R.id.new_bird_notify, listOf(Growing, Flying, Fly, FlyMore, Egg)),
            Triple(R.id.bt_main_test_more, R.id.new_bird_music, listOf(Growing, Flying, Fly, FlyMore, Egg)),
        )) {
            val bird = parent.findChildView(id) as BaseBirdView
            assertEquals(View.GONE, bird.visibility)
            tap(a.findViewById(button))
            // The first entry is the state right after the tap and its one frame, which is already
            // Growing.
            val seen = mutableListOf(bird.animState)
            // 400 frames of 16 ms make 6.4 s, long enough for each run to end back at Egg.
            repeat(400) {
                idle(16)
                // Only changes are recorded, so the list is the order of distinct states.
                if (seen.last() != bird.animState) {
                    seen += bird.animState
                    // Landed in flight: the bird and its content show.
                    if (bird.animState == Fly) assertEquals(View.VISIBLE, bird.birdChild!!.visibility)
                }
            }
            // Every bird must pass through exactly these states and end hidden again.
            assertEquals(steps, seen)
            assertEquals(View.GONE, bird.visibility)
        }
        // The battery test shows the charging text, and the notification content ends with the
        // sample text.
        assertEquals(a.getString(R.string.on_charging), a.findViewById<TextView>(R.id.tv_new_battery_text).text)
        assertTrue(a.findViewById<TextView>(R.id.tv_notify_content).text.endsWith(a.getString(R.string.notify_tmp)))
        // Tapped again while the battery bird shrinks away: it hatches again and stays.
        val battery = parent.findChildView(R.id.new_bird_battery) as BaseBirdView
        tap(a.findViewById(R.id.bt_main_test_battery))
        idle(2566 + 200)
        tap(a.findViewById(R.id.bt_main_test_battery))
        idle(600)
        assertEquals(View.VISIBLE, battery.visibility)
        var reset = false
        // The flag is checked with no idle in between, so the callback must run before showMusic
        // returns.
        parent.showMusic { reset = true }
        assertTrue("the music view tells its caller it has been reset", reset)
    }

    @Test
    fun positionTabAndSlidersSaveAndMoveThePreviewPointerWhereTheBirdsHatch() {
        val a = launch()
        val parent = a.findViewById<NewBirdParentView>(R.id.main_new_bird_parent)
        // The fake bird marks the pointer in the preview and is visible from the start.
        val fake = parent.findChildView(R.id.v_bird_fake)!!
        assertEquals(View.VISIBLE, fake.visibility)
        val sent = mutableListOf<Pair<String, Int>>()
        // Records every intent sent through the app's EventBus as its action and its "value"
        // extra, or -1 when the extra is missing.
        EventBus.registerListeners(this, listOf(object : IntentListener {
            override fun onReceive(intent: Intent) { sent += intent.action!! to intent.getIntExtra("value", -1) }
        }))
        for ((id, value) in listOf(R.id.sb_main_size to 30, R.id.sb_main_marginTop to 15,
            R.id.sb_main_pointer_width to 40, R.id.sb_main_margin_edge to 25, R.id.sb_main_screen_radius to 50)) {
            // Setting progress fires the seek bar's change listener, just as a drag would.
            a.findViewById<CommonSlideItemView>(id).findViewById<SeekBar>(R.id.sb_slide_item).progress = value
        }
        // Unregistered before the checks so that later taps add no entries.
        EventBus.unregisterListeners(this)
        // The edge margin goes out under its own name, not as a pointer width.
        assertEquals("ACTION_SET_POINTER_EDGE_MARGIN" to 25, sent.last())
        // Same order as the sliders above: size, top margin, pointer width, edge margin, screen
        // radius.
        assertEquals(listOf(30, 15, 40, 25, 50), BirdConfig.run {
            listOf(pointerSize, pointerTopMargin, pointerSizeWidth, pointerEdgeMargin, screenRadius)
        })
        // The header's corner radius follows the screen-radius slider in px, and 50dp is 100 px
        // here.
        assertEquals(dp(50).toFloat(), (a.findViewById<View>(R.id.fl_main_header).background as GradientDrawable).cornerRadius)
        val w = app.resources.displayMetrics.widthPixels
        val battery = parent.findChildView(R.id.new_bird_battery) as BaseBirdView
        // Each row holds a tab, its saved position and the fake bird's expected left margin; with
        // w = 720 px the lefts are 50, 590 and 320.
        for ((tab, position, left) in listOf(
            Triple(R.id.tv_position_left, Position.Left, dp(25)),
            Triple(R.id.tv_position_right, Position.Right, w - dp(25) - dp(40)),
            Triple(R.id.tv_position_center, Position.Center, (w - dp(40)) / 2),
        )) {
            tap(a.findViewById(tab))
            assertEquals(position.ordinal, BirdConfig.pointerPosition)
            // The right margin is the width left over after the left margin and pointer width, and
            // the bottom is dp(200) less size and top margin, e.g. 400 - 60 - 30 = 310 px.
            assertEquals(listOf(left, dp(15), w - dp(40) - left, dp(200) - dp(30) - dp(15)), margins(fake))
            // A bird hatches from an egg placed on the pointer, on the same side.
            tap(a.findViewById(R.id.bt_main_test_battery))
            // The bird takes the tab's side and the same horizontal margins as the fake bird.
            assertEquals(position, battery.birdPosition)
            assertEquals(margins(fake).slice(listOf(0, 2)), margins(battery).slice(listOf(0, 2)))
            // Four seconds let the battery bird finish before the next tab is tried.
            idle(4000)
        }
        // The saved values come back on the next start.
        val b = launch()
        // launch builds a new activity, which must read the saved values back.
        assertEquals(30, b.findViewById<CommonSlideItemView>(R.id.sb_main_size).getProgress())
        assertTrue(b.findViewById<View>(R.id.tv_position_center).isSelected)
    }

    @Test
    fun sliderValueOpensNumberDialogAndTheChosenNumberSetsTheSliderWithinItsRange() {
        val a = launch()
        val slider = a.findViewById<CommonSlideItemView>(R.id.sb_main_size)
        fun choose(text: String): Int {
            tap(slider.findViewById(R.id.tv_slide_item_value))
            // The test finds the dialog by the tag "chooseDialog".
            val dialog = a.supportFragmentManager.findFragmentByTag("chooseDialog") as NumberPickerDialog
            val field = dialog.dialog!!.findViewById<EditText>(R.id.et_dialog_number)
            // The field opens holding the slider's current value.
            assertEquals(slider.getProgress().toString(), field.text.toString())
            field.setText(text)
            // Closing by cancel still applies the typed number, as the checks below show.
            dialog.dialog!!.cancel()
            idle(100)
            return slider.getProgress()
        }
        // 33 lies inside the range, so it is saved to BirdConfig and shown as the value text.
        assertEquals(33, choose("33"))
        assertEquals(33, BirdConfig.pointerSize)
        assertEquals("33", slider.getValue())
        // Input is held to 5..60: 999 gives 60 and 1 gives 5, and empty text also ends at 5.
        assertEquals(60, choose("999"))
        assertEquals(5, choose("1"))
        assertEquals(5, choose(""))
        // The seek bar keeps the same range as the dialog.
        slider.setProgress(1000)
        // The seek bar stops at the same maximum of 60.
        assertEquals(60, slider.getProgress())
        assertEquals(a.getString(R.string.pointer_size), slider.findViewById<TextView>(R.id.tv_slide_item_title).text)
    }

    @Test
    fun disclosurePanelDontUseFinishesAndContinueHidesItForGood() {
        // accepted = false makes the disclosure panel show.
        val first = launch(accepted = false)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.main_acc_explain).visibility)
        // Don't use closes the activity and leaves acceptance unset.
        tap(first.findViewById(R.id.bt_main_dont_use))
        assertTrue(first.isFinishing)
        assertFalse(BirdConfig.acceptPermission)

        val second = launch(accepted = false)
        val panel = second.findViewById<View>(R.id.main_acc_explain)
        assertEquals(View.VISIBLE, panel.visibility)
        // Continue hides the panel and stores acceptance.
        tap(second.findViewById(R.id.bt_main_dont_continue))
        assertEquals(View.GONE, panel.visibility)
        assertTrue(BirdConfig.acceptPermission)

        // Built without launch, so acceptPermission keeps the value the Continue tap saved rather
        // than one the test sets.
        val third = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, third.findViewById<View>(R.id.main_acc_explain).visibility)
    }

    @Test
    fun settingsCardsNeedTheServiceAndTheStartControlNeedsOverlayPermission() {
        val a = launch()
        // The shadow records started activities as well as started and stopped services.
        val shadowApp = shadowOf(app)
        for (card in listOf(R.id.st_main_notification, R.id.st_main_music)) {
            // Reset for each card so toast() reads this card's toast and not the previous one.
            ShadowToast.reset()
            tap(a.findViewById(card))
            assertEquals(a.getString(R.string.open_main_service), toast())
        }
        // While the float service is not running, neither card opens a screen.
        assertNull(shadowApp.nextStartedActivity)

        tap(a.findViewById(R.id.process_start))
        // Without overlay permission, the start control shows a notice and starts nothing.
        assertEquals(a.getString(R.string.float_permission_notice), toast())
        assertNull(shadowApp.nextStartedService)
        // Makes Settings.canDrawOverlays answer true, which OverlayPermission reads.
        ShadowSettings.setCanDrawOverlays(true)
        tap(a.findViewById(R.id.process_start))
        assertEquals(BirdFloatService::class.java.name, shadowApp.nextStartedService.component!!.className)

        // Once the service runs and notification access is given, the cards open their screens
        // and the control stops the service.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, BirdFloatService::class.java) }))
        // The shadow ActivityManager now lists BirdFloatService as running, so the cards move on
        // to checking notification access.
        tap(a.findViewById(R.id.st_main_notification))
        // The service is running but listener access is not given yet, so the card asks for
        // notification permission.
        assertEquals(a.getString(R.string.open_notify_permission), toast())
        // NotificationManagerCompat reads enabled listeners from this secure setting, so checks
        // through it now see this app as enabled.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, BirdNotificationService::class.java).flattenToString())
        for ((card, screen) in listOf(R.id.st_main_notification to NotificationSettingActivity::class.java,
            R.id.st_main_music to MusicSettingActivity::class.java)) {
            tap(a.findViewById(card))
            assertEquals(screen.name, shadowApp.nextStartedActivity.component!!.className)
        }
        // With the service listed as running, the same control now stops it.
        tap(a.findViewById(R.id.process_start))
        assertEquals(BirdFloatService::class.java.name, shadowApp.nextStoppedService.component!!.className)
    }

    @Test
    fun headphoneNameMustNotBeEmptyAndIsSaved() {
        val a = launch()
        val name = a.findViewById<EditText>(R.id.et_main_headphone_name)
        // Blank text counts as empty and gets the not_null toast.
        name.setText("  ")
        tap(a.findViewById(R.id.bt_username_confirm))
        assertEquals(a.getString(R.string.not_null), toast())
        name.setText("Tom")
        tap(a.findViewById(R.id.bt_username_confirm))
        // Valid text is stored in BirdConfig exactly as typed.
        assertEquals("Tom", BirdConfig.headPhoneUser)
    }
}
