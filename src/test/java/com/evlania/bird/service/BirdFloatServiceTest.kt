/*
 * Each test grants overlay permission, posts a sticky battery state of 45 % and charging, and then
 * creates the float service. After each test the service is destroyed unless the test already did
 * so, and any accessibility service that was built is destroyed too. Results are read from the
 * views Robolectric's window manager holds and from the text fields of the bird view. `idle` moves
 * the paused main looper's clock forward so that delayed hides and retries run. The helpers build
 * battery broadcasts, touch gestures, notifications from other apps, and media sessions whose
 * controllers are registered with the session manager shadow.
 */
package com.evlania.bird.service

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS
import android.app.Notification
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.BatteryManager
import android.os.Parcel
import android.os.Process
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.evlania.bird.R
import com.evlania.bird.app.BirdConfig
import com.evlania.bird.receiver.AppInstallReceiver
import com.evlania.bird.receiver.BatteryReceiver
import com.evlania.bird.receiver.HeadPhonePlugReceiver
import com.evlania.bird.receiver.ScreenBroadcastReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import unnamed.AppListManager
import kotlin.math.roundToInt
import java.util.concurrent.TimeUnit

/**
 * The floating island as Android drives it: system broadcasts, another app's notification, a media
 * session and the accessibility service reach BirdFloatService, which adds its birds to the window.
 */
@RunWith(RobolectricTestRunner::class)
class BirdFloatServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is set in start before every test.
     */
    private lateinit var floatService: ServiceController<BirdFloatService>
    /**
     * This stays null unless a test builds the accessibility service.
     */
    private var accService: ServiceController<BirdAccessibilityService>? = null
    /**
     * A test that destroys the service itself sets this, so stop does not destroy the service a
     * second time.
     */
    private var destroyed = false
    /**
     * Both are getters: bird is read again on each use because the accessibility test expects the
     * view to be replaced.
     */
    private val service get() = floatService.get()
    private val bird get() = service.mFloatBirdView

    @Before
    fun start() {
        ShadowSettings.setCanDrawOverlays(true)
        // The system keeps the battery state as a sticky broadcast, handed to each new receiver.
        battery(Intent.ACTION_BATTERY_CHANGED, 45, BatteryManager.BATTERY_STATUS_CHARGING)
        floatService = Robolectric.buildService(BirdFloatService::class.java).create()
    }

    @After
    fun stop() {
        if (!destroyed) floatService.destroy()
        accService?.destroy()
    }

    /**
     * This runs every task that falls due in the next ms milliseconds of looper time, so a 4 s
     * hide can be reached in one step.
     */
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * These are the views currently added through the window manager, which is the island's
     * presence on screen.
     */
    private fun windowViews(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    private fun text(id: Int) = bird.findViewById<TextView>(id).text.toString()

    private fun battery(action: String, level: Int = 0, status: Int = 0) {
        val intent = Intent(action).putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)
        // Only BATTERY_CHANGED is sticky, so a receiver registered later still gets it; the other
        // actions are ordinary one-time broadcasts.
        if (action == Intent.ACTION_BATTERY_CHANGED) app.sendStickyBroadcast(intent) else app.sendBroadcast(intent)
        idle(300)
    }

    /** A gesture of [steps] moves from (x0, y0) to (x1, y1), 10 ms apart. */
    private fun swipe(v: View, x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 4) {
        val t = SystemClock.uptimeMillis()
        // A window sends the rest of a gesture only to a view that takes its down event.
        assertTrue(v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0)))
        for (i in 1..steps) {
            val action = if (i == steps) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            // Step i lies i/steps of the way along; from x 150 to 20 in 4 steps it gives 117.5,
            // 85, 52.5 and then 20, and the last step is the UP event.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, action, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0))
        }
        idle(400)
    }

    /**
     * With one step, the only event after the down is an UP at the same point 10 ms later.
     */
    private fun tap(v: View) = swipe(v, 20f, 10f, 20f, 10f, 1)

    private fun notification(pkg: String, ongoing: Boolean = false, intent: PendingIntent? = null) =
        StatusBarNotification(
            pkg, pkg, 1, null, 0, 0,
            Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Hi").setContentText("There").setOngoing(ongoing).setContentIntent(intent).build(),
            Process.myUserHandle(), null, 0L
        )

    /** A session of [pkg] playing "[title]" by Singer, 4:05 long, seen through its controller. */
    private fun player(pkg: String, title: String): MediaController {
        val metadata = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Singer")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, 245_000).build()
        // The playback state is playing from position 0 at normal speed.
        val playing = PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build()
        val session = MediaSession(app, pkg).apply { setMetadata(metadata); setPlaybackState(playing) }
        // The host's controller does not read the session back, so it is given the same state.
        return session.controller.also {
            shadowOf(it).setPackageName(pkg)
            shadowOf(it).setMetadata(metadata)
            shadowOf(it).setPlaybackState(playing)
            // Registering the controller with the session manager shadow is what makes it show up
            // as an active session.
            shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(it)
        }
    }

    private fun playMusic(): MediaController {
        val controller = player("com.player", "Song")
        // The watch starts only after the controller is registered, so it finds the playing
        // session.
        BirdNotificationService.sessionManager.start(app)
        idle(300)
        return controller
    }

    @Test
    fun startRunsInForegroundWithReceiversUntilDestroyed() {
        val ours = listOf(
            BatteryReceiver::class.java, HeadPhonePlugReceiver::class.java,
            ScreenBroadcastReceiver::class.java, AppInstallReceiver::class.java
        )
        fun registered() = shadowOf(app).registeredReceivers.map { it.broadcastReceiver.javaClass }.filter { it in ours }
        // The service must have called startForeground with this notification id.
        assertEquals(4535, shadowOf(service).lastForegroundNotificationId)
        assertEquals(ours.toSet(), registered().toSet())
        // A second context on the screen receiver: each listener still hears each broadcast once.
        var screenOffs = 0
        // Registering again from the application context tests that each broadcast still reaches
        // the listener only once.
        ScreenBroadcastReceiver.register(app, object : ScreenBroadcastReceiver.ScreenStateListener {
            override fun onUserPresent() {}
            override fun onScreenOff() { screenOffs++ }
        })
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle(100)
        ScreenBroadcastReceiver.unregister(app)
        // Exactly one call proves the broadcast was not delivered twice.
        assertEquals(1, screenOffs)

        floatService.destroy()
        destroyed = true
        // Destroying the service must unregister all four of its receivers.
        assertEquals(emptyList<Class<*>>(), registered())
        battery(Intent.ACTION_POWER_CONNECTED)
        // With the receivers gone, a charger that connects after destroy adds nothing to the
        // window.
        assertTrue(windowViews().isEmpty())
    }

    @Test
    fun chargerShowsBatteryBirdWithStickyLevelThenLeaves() {
        // The level 45 and the charging status come from the sticky state posted in start.
        battery(Intent.ACTION_POWER_CONNECTED)
        assertEquals(listOf<View>(bird), windowViews())
        assertEquals(View.VISIBLE, bird.findViewById<View>(R.id.new_bird_battery).visibility)
        assertEquals(app.getString(R.string.on_charging), text(R.id.tv_new_battery_text))
        assertEquals("45%", text(R.id.tv_battery_text))
        val bar = bird.findViewById<View>(R.id.fl_battery_container).layoutParams.width
        // The progress width is the container width scaled by the level: a 200 px container gives
        // 90 px.
        assertEquals((bar * 45f / 100).roundToInt(), bird.findViewById<View>(R.id.v_battery_progress).layoutParams.width)

        // After 4 s the battery bird is hidden and the island leaves the window.
        idle(4000)
        assertEquals(View.GONE, bird.findViewById<View>(R.id.new_bird_battery).visibility)
        assertTrue(windowViews().isEmpty())
    }

    @Test
    fun batteryRulesLowOncePerHourCompleteOnlyWhenFull() {
        battery(Intent.ACTION_BATTERY_LOW)
        assertEquals(app.getString(R.string.low_battery), text(R.id.tv_new_battery_text))
        idle(4000)
        // A second low-battery broadcast within the hour must show nothing.
        battery(Intent.ACTION_BATTERY_LOW)
        assertTrue("a second low within the hour", windowViews().isEmpty())

        // A level of 100 while still charging does not count as complete; only the FULL status
        // shows the message.
        battery(Intent.ACTION_BATTERY_CHANGED, 100, BatteryManager.BATTERY_STATUS_CHARGING)
        assertTrue("100 % but not full", windowViews().isEmpty())
        battery(Intent.ACTION_BATTERY_CHANGED, 100, BatteryManager.BATTERY_STATUS_FULL)
        assertEquals(app.getString(R.string.charge_complete), text(R.id.tv_new_battery_text))
        assertEquals("100%", text(R.id.tv_battery_text))
        idle(4000)
        // A second complete within the hour is skipped in the same way as the low warning.
        battery(Intent.ACTION_BATTERY_CHANGED, 100, BatteryManager.BATTERY_STATUS_FULL)
        assertTrue("a second complete within the hour", windowViews().isEmpty())
    }

    @Test
    fun wiredHeadsetShowsHeadphoneBirdWithOwnersName() {
        BirdConfig.headPhoneUser = "Ann"
        // The state extra is 0 for unplugged and 1 for plugged.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        idle(300)
        assertTrue("unplugging shows nothing", windowViews().isEmpty())

        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        idle(1000)
        assertEquals(listOf<View>(bird), windowViews())
        assertEquals(View.VISIBLE, bird.findViewById<View>(R.id.new_bird_head_phone).visibility)
        assertTrue(text(R.id.tv_new_head_phone_name).startsWith("Ann"))
        // A wired headset has no level of its own, so the bird shows "100".
        assertEquals("100", text(R.id.tv_new_head_phone_battery))
    }

    @Test
    fun bluetoothHeadsetRetriesWhileLevelUnknown() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The headset profile reports connected while no bonded device exists yet, so no level can
        // be read.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED)
        fun connect() {
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
            app.sendBroadcast(Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
            idle(500)
        }
        // No headset reports a level: 100 is read as unknown and asked again for about 3 s.
        connect()
        assertTrue(windowViews().isEmpty())
        // After about 3 s of asking again, the bird shows with the unknown level of 100.
        idle(3000)
        assertEquals("100", text(R.id.tv_new_head_phone_battery))
        // This lets the retries end before the real device is added.
        idle(3000)

        val headClass = Parcel.obtain().run {
            writeInt(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES); setDataPosition(0)
            // A BluetoothClass is built by writing the headphone device class into a parcel,
            // rewinding it and reading it back.
            BluetoothClass.CREATOR.createFromParcel(this)
        }
        val buds = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(buds).apply { setName("Buds"); setConnected(true); setBluetoothClass(headClass); setBatteryLevel(80) }
        // The device is bonded, connected and reports a level, so the service can read its name
        // and its 80 % level.
        shadowOf(adapter).setBondedDevices(setOf(buds))
        connect()
        assertEquals("80", text(R.id.tv_new_head_phone_battery))
        assertTrue(text(R.id.tv_new_head_phone_name).endsWith("Buds"))
    }

    @Test
    fun notificationBirdShowsTextTapSendsIntentTimeoutHides() {
        // Notifications are switched on first, because the next test shows they are skipped while
        // the setting is off.
        BirdConfig.birdNotification = true
        val listener = Robolectric.buildService(BirdNotificationService::class.java).create().get()
        listener.onNotificationPosted(notification("com.chat"))
        idle(300)
        // A notification shows both the bird and the small touch view.
        assertEquals(setOf(bird, service.mSmallTouchView), windowViews().toSet())
        assertEquals("[Hi]:There", text(R.id.tv_notify_content))
        // The notification is hidden by a timeout within 5 s.
        idle(5000)
        assertTrue("the timeout hides it", windowViews().isEmpty())

        val open = Intent(Intent.ACTION_VIEW).setClassName("com.chat", "com.chat.Chat")
        listener.onNotificationPosted(
            notification("com.chat", intent = PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_IMMUTABLE))
        )
        idle(300)
        tap(service.mSmallTouchView)
        // The tap fires the notification's content intent, which opens the chat activity.
        assertEquals(open.component, shadowOf(app).nextStartedActivity.component)
        idle(1000)
        assertTrue("a tap hides it at once", windowViews().isEmpty())
    }

    @Test
    fun notificationFilterSkipsOwnOngoingAndSwitchedOff() {
        val listener = Robolectric.buildService(BirdNotificationService::class.java).create().get()
        // This one is posted while the setting is still off; the next two come from our own
        // package and from an ongoing notification, and all three must be dropped.
        listener.onNotificationPosted(notification("com.chat"))
        BirdConfig.birdNotification = true
        listener.onNotificationPosted(notification(app.packageName))
        listener.onNotificationPosted(notification("com.chat", ongoing = true))
        idle(300)
        assertTrue(windowViews().isEmpty())
    }

    @Test
    fun playingSessionShowsMusicBirdFlingsSkipTapOpensPlayer() {
        playMusic()
        assertTrue(windowViews().containsAll(listOf(bird, service.mMusicTouchView)))
        assertEquals("Song", text(R.id.tv_music_track_name))
        assertEquals("Singer", text(R.id.tv_music_artist_name))
        assertEquals("04:05", text(R.id.tv_album_all_time))

        val touch = service.mMusicTouchView
        // The first fling goes leftwards and the second rightwards; the expected list shows that
        // each fling dispatches its key twice, NEXT for leftwards and PREVIOUS for rightwards.
        swipe(touch, 150f, 20f, 20f, 22f)
        swipe(touch, 20f, 20f, 150f, 22f)
        val keys = shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents
        assertEquals(
            listOf(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PREVIOUS),
            keys.map { it.keyCode }
        )

        val main = ComponentName("com.player", "com.player.Main")
        shadowOf(app.packageManager).apply {
            // com.player is installed with a launcher activity, so a tap on the music bird can
            // open it.
            installPackage(PackageInfo().apply { packageName = "com.player"; applicationInfo = ApplicationInfo().apply { packageName = "com.player" } })
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        tap(touch)
        assertEquals(main, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun sessionWatchSkipsBlacklistedPlayerAndReplacesOldWatch() {
        // The package is blacklisted before any session is registered or watched.
        AppListManager.musicBlackSet.add("com.black")
        val black = player("com.black", "Black")
        val controller = playMusic()
        // The watch is started a second time while the first watch is still active.
        BirdNotificationService.sessionManager.start(app)
        idle(300)
        assertEquals("Song", text(R.id.tv_music_track_name))
        assertTrue(shadowOf(black).callbacks.isEmpty())
        // The allowed controller has exactly one callback, so the second start replaced the first
        // watch instead of adding another.
        assertEquals(1, shadowOf(controller).callbacks.size)
    }

    @Test
    fun accessibilityServiceReloadsIslandAndBigFlingOpensStatusBar() {
        val before = bird
        accService = Robolectric.buildService(BirdAccessibilityService::class.java).create()
        idle(100)
        // Creating the accessibility service must rebuild the island with a new bird view.
        assertNotSame(before, bird)

        playMusic()
        val touch = service.mMusicTouchView
        // A mostly downward fling of 140 px; the first one does not open the status bar and the
        // second one does.
        swipe(touch, 100f, 10f, 102f, 150f)
        assertFalse(shadowOf(accService!!.get()).globalActionsPerformed.contains(GLOBAL_ACTION_NOTIFICATIONS))
        swipe(touch, 100f, 10f, 102f, 150f)
        assertEquals(listOf(GLOBAL_ACTION_NOTIFICATIONS), shadowOf(accService!!.get()).globalActionsPerformed)

        // Once the accessibility service is gone, the island is back on the system window.
        accService!!.destroy()
        accService = null
        idle(100)
        // A charger connecting now must put the bird back on the window.
        battery(Intent.ACTION_POWER_CONNECTED)
        assertTrue(windowViews().contains(bird))
    }
}
