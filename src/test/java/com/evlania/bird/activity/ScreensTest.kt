/*
 * Smoke-tests the app's screens under Robolectric at one fixed phone-sized configuration. `launch`
 * takes each activity through its full setup lifecycle, and `row` looks up setting rows by id. The
 * first test checks that every screen reaches RESUMED and that the main screen's layout holds the
 * expected custom view types at the expected ids. The second test uses real taps, through the
 * `tap` helper shared from MainActivityTest, to check that switch rows save their flags, that
 * switch and arrow visibility differ by row kind, and that a plain row opens its dialog.
 */
package com.evlania.bird.activity

import android.app.Activity
import android.view.View
import androidx.lifecycle.Lifecycle
import com.evlania.bird.R
import com.evlania.bird.activity.MainActivityTest.Companion.tap
import com.evlania.bird.app.BirdConfig
import com.evlania.bird.view.BirdPermissionView
import com.evlania.bird.view.CommonSettingView
import com.evlania.bird.view.CommonSlideItemView
import com.evlania.bird.view.HzCardSettingView
import com.evlania.bird.view.PositionTabView
import com.evlania.bird.view.SlideProcessView
import com.evlania.bird.view.bird.NewBirdParentView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import unnamed.BlackListDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class ScreensTest {
    /**
     * Robolectric's setup() runs create, start, postCreate, resume and visible in order, so the
     * activity returned is already resumed.
     */
    private fun <T : Activity> launch(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    private fun row(a: Activity, id: Int) = a.findViewById<CommonSettingView>(id)

    @Test
    fun everyScreenInflatesItsLayoutAndResumes() {
        // This is set before the first launch, so MainActivity is created with the flag already
        // true.
        BirdConfig.acceptPermission = true
        val main = launch(MainActivity::class.java)
        // All six activities are launched while the list is built, before the loop checks any of
        // them.
        for (a in listOf(main, launch(PrivacyActivity::class.java), launch(NotificationSettingActivity::class.java),
            launch(MusicSettingActivity::class.java), launch(AboutBirdActivity::class.java), launch(HeadphoneSettingActivity::class.java))) {
            // The simple class name is the failure message, so a screen that is stuck short of
            // RESUMED names itself.
            assertEquals(a.javaClass.simpleName, Lifecycle.State.RESUMED, a.lifecycle.currentState)
        }
        // Each custom view class maps to the ids that must inflate as that class.
        val expected = mapOf(
            NewBirdParentView::class.java to listOf(R.id.main_new_bird_parent),
            CommonSlideItemView::class.java to listOf(R.id.sb_main_size, R.id.sb_main_marginTop,
                R.id.sb_main_pointer_width, R.id.sb_main_margin_edge, R.id.sb_main_screen_radius),
            PositionTabView::class.java to listOf(R.id.ptb_main_position),
            BirdPermissionView::class.java to listOf(R.id.permission_main_float, R.id.permission_main_acc,
                R.id.permission_main_blue_tooth, R.id.permission_main_notify),
            HzCardSettingView::class.java to listOf(R.id.st_main_notification, R.id.st_main_music),
            SlideProcessView::class.java to listOf(R.id.process_start),
        )
        for ((cls, ids) in expected) for (id in ids) {
            // A missing id makes findViewById return null, and isInstance rejects null, so a
            // missing view and a wrong type both fail here; the resource entry name tells which id
            // failed.
            assertTrue(main.resources.getResourceEntryName(id), cls.isInstance(main.findViewById<View>(id)))
        }
        // The cards' attributes are read by index: the title lands in the title.
        assertEquals(main.getString(R.string.music_setting),
            main.findViewById<HzCardSettingView>(R.id.st_main_music).getTitleView().text.toString())
    }

    @Test
    fun settingsRowsReportPressedSwitchesAndClicks() {
        val notify = launch(NotificationSettingActivity::class.java)
        // The tap goes to the switch inside the row, not to the row, because only a pressed switch
        // reports its state.
        tap(row(notify, R.id.csv_notification_enable).findViewById(R.id.sw_setting))
        assertTrue(BirdConfig.birdNotification)

        val music = launch(MusicSettingActivity::class.java)
        // The row is kept in a variable because the visibility check below reuses it.
        val word = row(music, R.id.csv_music_word)
        tap(word.findViewById(R.id.sw_setting))
        assertTrue(BirdConfig.musicWord)
        // Only a pressed switch reports: a state set from code is not saved.
        word.setChecked(false)
        assertTrue(BirdConfig.musicWord)
        // A switch row shows its switch and no arrow; a plain row the other way round, and a tap
        // on it runs its click: the black list dialog opens.
        val black = row(music, R.id.csv_music_black_list)
        // Each Triple holds a row, the visibility its switch must have and the visibility its
        // arrow must have.
        for ((r, switch, arrow) in listOf(Triple(word, View.VISIBLE, View.GONE), Triple(black, View.GONE, View.VISIBLE))) {
            assertEquals(listOf(switch, arrow), listOf(R.id.sw_setting, R.id.iv_setting_arrow).map { r.findViewById<View>(it).visibility })
        }
        tap(black)
        // "chooseDialog" is the fragment tag under which the music screen shows the black list
        // dialog.
        assertTrue(music.supportFragmentManager.findFragmentByTag("chooseDialog") is BlackListDialog)
    }
}
