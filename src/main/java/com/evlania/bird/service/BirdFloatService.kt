/*
 * Runs a foreground service that draws a floating bird overlay and two transparent touch strips,
 * driven by music events, notifications, headset and battery broadcasts. Events come in through
 * greenrobot EventBus subscribers, unnamed.EventBus intents handled by ActionReceiverCallback, and
 * a notification callback. Each path adds the bird view through addBirdView and then sizes a touch
 * strip. Two state fields share the overlay: viewState tracks the notification banner and mode
 * tracks the music bird, and the bird view is removed only when both are None. Gestures on the
 * strips expand, collapse, skip tracks or open the player, and they read lateinit fields that
 * onCreate must set first.
 */
package com.evlania.bird.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.core.app.NotificationCompat

import com.evlania.bird.R
import com.evlania.bird.app.BirdApplication
import com.evlania.bird.receiver.AppInstallReceiver
import com.evlania.bird.receiver.BatteryReceiver
import com.evlania.bird.receiver.HeadPhonePlugReceiver
import com.evlania.bird.receiver.ScreenBroadcastReceiver
import com.evlania.bird.receiver.ScreenBroadcastReceiver.ScreenStateListener
import com.evlania.bird.util.BirdSpec
import com.evlania.bird.view.bird.NewBirdParentView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.Alignment
import unnamed.AccessibilityUtils
import unnamed.AppListManager
import unnamed.IntentListener
import unnamed.MediaKeyController
import unnamed.MusicEvent
import unnamed.NotifyInfo
import unnamed.OverlayWindowManager
import unnamed.PlaybackInfo
import unnamed.PlayState
import unnamed.ScreenUtils
import unnamed.VibratorHelper
import unnamed.WordLabelPair
import unnamed.dp

import kotlin.math.abs

/**
 * 负责处理悬浮鸟的显示
 */
class BirdFloatService : Service() {
    companion object {
        fun startService(context: Context) {
            val intent = Intent(context, BirdFloatService::class.java)
            // From O onward a service started this way must call startForeground soon after;
            // createForegroundChannel does that only for the same API range.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Asks AccessibilityUtils about this class by its canonical name, using the application
         * context rather than a caller's context.
         */
        fun isServiceRunning(): Boolean =
            AccessibilityUtils.isServiceRunning(
                BirdApplication.appContext,
                BirdFloatService::class.java.canonicalName
            )

        fun start(context: Context) {
            startService(context)
        }

    }


    /**
     * Returning null makes the service unbindable, so it is driven only by start intents and
     * broadcasts.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }


    /**
     * mHandler carries only the delayed reset and mNotifyHandler only the notification hide timer,
     * so clearing one with removeCallbacksAndMessages(null) leaves the other's work pending.
     */
    private lateinit var mHandler: Handler

    private lateinit var mNotifyHandler: Handler

    /**
     * There is one detector per touch strip: the notification strip feeds mNotificationDetector
     * and the music strip feeds mMusicDetector.
     */
    private lateinit var mNotificationDetector: GestureDetector
    private lateinit var mMusicDetector: GestureDetector

    /**
     * mFloatBirdView is shown with mShowParam, mSmallTouchView with mSmallTouchParams and
     * mMusicTouchView with mMusicTouchParams.
     */
    lateinit var mFloatBirdView: NewBirdParentView
    lateinit var mSmallTouchParams: WindowManager.LayoutParams
    lateinit var mShowParam: WindowManager.LayoutParams
    lateinit var mMusicTouchParams: WindowManager.LayoutParams

    lateinit var mSmallTouchView: View
    lateinit var mMusicTouchView: View

    /**
     * Holds the latest notification, so a later expand or tap acts on it.
     */
    private var notifyData: NotifyInfo? = null
    /**
     * This is true while music is hidden but the pointer strip is kept; a new track then does not
     * bring the bird back.
     */
    private var pointerShown = false
    private var viewState = ViewState.None
    private var mode = Mode.None


    //播放器包名，点击音乐小鸟时打开
    private var playerPackage: String = ""



    override fun onCreate() {
        super.onCreate()
        // Settings are loaded before registerReceivers, whose listeners read BirdSpec values such
        // as musicSwitch.
        BirdSpec.initConfig()
        mHandler = Handler(mainLooper)
        mNotifyHandler = Handler(mainLooper)
        mNotificationDetector = GestureDetector(applicationContext, NotificationGestureListener())
        mMusicDetector = GestureDetector(applicationContext, MusicGestureListener())
        registerReceivers()
        createForegroundChannel()
        // Window params and views are built after the listeners are registered, and every handler
        // that touches an overlay reads these lateinit fields.
        configureWindowParams()
        createViews()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(musicData: MusicEvent) {
        // The player's package is stored before the switch check, so tap-to-launch has the current
        // player even while music display is off.
        playerPackage = musicData.packageName

        if (!BirdSpec.musicSwitch)
            return

        // The bird appears only when no music mode is active and the pointer was not kept by an
        // upward swipe.
        if ((mode == Mode.None) && !pointerShown) {
            showSmallBird()
        }
        mFloatBirdView.setMusicData(musicData)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAudioPlayState(stateEvent: PlaybackInfo) {
        playerPackage = stateEvent.packageName
        //设置界面不开启关闭音乐状态更新
        if (!BirdSpec.musicSwitch)
            return

        when (stateEvent.state) {
            //开始播放，音乐播放器重新打开
            PlayState.Play -> {
                //第一次打开，或者之前没有音乐播放其它显示方式第一次打开
                if (mode == Mode.None) {
                    showSmallBird()
                }
                // showSmallBird sets mode to Small synchronously, so the third argument is true on
                // this path even for a first show.
                mFloatBirdView.setMusicProgress(true, stateEvent.position, mode != Mode.None)
            }
            //暂停，音乐播放器被暂停
            PlayState.Pause -> {
                mFloatBirdView.setMusicProgress(false, stateEvent.position, false)
            }
            //音乐状态停止
            PlayState.Stop -> {
                // Stop hides music the same way as turning the switch off: the music strip is
                // removed and the bird closes.
                setVisibleState()
            }
            else -> {
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(data: WordLabelPair) {
        //设置界面不开启关闭音乐状态更新
        playerPackage = data.label ?: ""
        if (!BirdSpec.musicSwitch)
            return
        mFloatBirdView.setMusicWord(data.word)
    }


    private fun registerReceivers() {
        EventBus.getDefault().register(this)
        unnamed.EventBus.registerListeners(this, listOf(ActionReceiverCallback()))

        // Plug events are turned into a broadcast and come back through ActionReceiverCallback,
        // not through a direct call.
        HeadPhonePlugReceiver.register(this, HeadsetEventSender::send)
        ScreenBroadcastReceiver.register(this, object : ScreenStateListener {
            override fun onScreenOff() {
                // When the screen turns off, the expanded music view collapses to the small bird.
                if (mode == Mode.Big) {
                    showSmallMode()
                }
            }

            override fun onUserPresent() {}
        })
        BatteryReceiver.register(this, BatteryEventSender())
        // Installs, updates and removals reload the app list shown in the blacklist dialog.
        AppInstallReceiver.register(this, object : AppInstallReceiver.PackageEventListener {
            override fun onEventStart() {
                AppListManager.loadApps(applicationContext, null)
            }

            override fun onPackageAdded(packageName: String) {}
        })
        // Notifications arrive through this callback; onDestroy clears it by passing null.
        BirdNotificationService.setNotificationCallback { info: NotifyInfo ->
            onReceiveNotification(info)
        }
    }


    private fun createForegroundChannel() {
        // The same number is used as the notification id and, as a string, as the channel id.
        val notificationId = 4535
        val channelId = "4535"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //创建渠道
            val notificationChannel = NotificationChannel(
                channelId,
                "hf_bird",
                NotificationManager.IMPORTANCE_MIN
            )
            notificationChannel.description = "description"
            val notification = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.icon_notify)
                .setColor(Color.GRAY)
                .setContentText("bird service is running")
                .setOngoing(true)

            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
            startForeground(notificationId, notification.build())
        }
    }

    /**
     * The touch strips pass true as the first flag and the display window passes false. Heights
     * set here are starting values that updateSmallViewHeight, updateMusicViewSize and
     * updateMusicPointer replace.
     */
    private fun configureWindowParams() {
        mShowParam = OverlayWindowManager.instance
            .createOverlayParams(
                false, false, true,
                false, true
            ).apply {
                y = 0
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                width = ScreenUtils.width
                height = dp(200)
            }

        mSmallTouchParams = OverlayWindowManager.instance
            .createOverlayParams(
                true, false, true,
                false, true
            ).apply {
                y = 0
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                width = ScreenUtils.width
                height = dp(50)
                alpha = 0.5f
            }

        // No y is set for the music strip, and x is set later from the pointer alignment.
        mMusicTouchParams = OverlayWindowManager.instance
            .createOverlayParams(
                true, false, true,
                false, true
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                width = ScreenUtils.width
                height = dp(50)
                alpha = 0.5f
            }
    }


    /**
     * The layout is inflated with no parent because the overlay window manager attaches it, which
     * is why the lint warning is suppressed.
     */
    @SuppressLint("InflateParams")
    private fun createViews() {
        mFloatBirdView =
            LayoutInflater.from(this).inflate(R.layout.view_float_bird, null) as NewBirdParentView
        // The two touch views are empty plain views; their only job is to pass touches to a
        // gesture detector.
        mSmallTouchView = View(applicationContext)
        mSmallTouchView.setOnTouchListener(NotificationTouchListener())

        mMusicTouchView = View(applicationContext)
        mMusicTouchView.setOnTouchListener(MusicTouchListener())
    }

    /**
     * 通知显示隐藏，有消息来后会存储到 notifyData
     */
    private fun onReceiveNotification(info: NotifyInfo) {
        // The pending hide is cancelled first, so a burst of notifications keeps the banner up and
        // restarts its timer each time.
        notifyData = info
        mNotifyHandler.removeCallbacksAndMessages(null)
        addBirdView {
            // This runs inside the posted callback, after the view is attached, so the banner
            // height plus top margin used for the strip comes from the attached view.
            updateSmallViewHeight(mFloatBirdView.smallNotificationHeight + mFloatBirdView.containerMarginTop)

            // An already expanded banner only updates its content, so a new notification does not
            // shrink it back to Small.
            if (viewState != ViewState.Big) {
                mFloatBirdView.showNotificationBean(info)
                viewState = ViewState.Small
            } else {
                mFloatBirdView.updateNotificationInfo(info)
            }

            scheduleHide()
        }
    }


    private fun clickNotification() {
        // A forced hide has zero delay, so the banner closes as the stored intent is sent; any
        // exception is printed and swallowed so that a stale notification does not end the
        // service.
        scheduleHide(true)
        notifyData?.intent?.run {
            try {
                send()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun addBirdView(callback: () -> Unit) {
        OverlayWindowManager.instance.addView(mFloatBirdView, mShowParam)
        // post defers the callback to the view's message queue, so it runs after the add request
        // has been made.
        mFloatBirdView.post { callback() }
    }


    private inner class ActionReceiverCallback : IntentListener {
        override fun onReceive(intent: Intent) {
            when (intent.action) {
                "ACTION_CONNECT_HEAD_PHONE"
                -> {
                    // The extras default to level 100 and to the localized headset string when no
                    // name is sent.
                    showHeadset(
                        intent.getIntExtra("level", 100),
                        intent.getStringExtra("name") ?: BirdApplication.appContext.getString(R.string.headset)
                    )
                }
                "ACTION_RELOAD_VIEW"
                -> {
                    resetAfterDelay()
                }
                "ACTION_START_BATTERY"
                -> {
                    showBattery(
                        intent.getIntExtra("value", 100),
                        intent.getIntExtra("state", 1)
                    )
                }
                "ACTION_MUSIC_SWITCH"
                -> {
                    // Only turning music off acts here; turning it on waits for the next music
                    // event to show the bird.
                    if (!intent.getBooleanExtra("value", false)) {
                        setVisibleState()
                    }
                }
                "ACTION_MUSIC_WORD" -> updateMusicWordVisible(intent.getBooleanExtra("value", true))

            }

        }

    }

    private fun updateMusicWordVisible(value: Boolean) {
        mFloatBirdView.setMusicWordVisible(value)
    }

    /**
     * All overlays are removed now, and 10 ms later resetState rebuilds the params and views, so
     * fresh view instances replace the removed ones.
     */
    private fun resetAfterDelay() {
        removeAllViews()
        mHandler.postDelayed({ resetState() }, 10L)
    }

    /**
     * 显示耳机连接事件
     * level 电量，name 无线耳机有名称
     */
    private fun showHeadset(level: Int, name: String) {
        addBirdView {
            // The callback runs when the headphone display ends, and the bird is removed only if
            // no notification or music mode still uses it.
            mFloatBirdView.showHeadPhone(level, name) {
                removeBirdIfIdle()
            }
        }
    }

    /**
     * 显示电池事件
     * state 状态可以区分正在充电，完全充满，低电量
     */
    private fun showBattery(level: Int, state: Int) {
        // The int sent by BatteryEventSender is mapped back to the enum; Low and Complete match by
        // ordinal, and every other value, including unknown ones, becomes Charge.
        val battery = when (state) {
            BatteryReceiver.BatteryEvent.Low.ordinal -> {
                BatteryReceiver.BatteryEvent.Low
            }
            BatteryReceiver.BatteryEvent.Complete.ordinal -> {
                BatteryReceiver.BatteryEvent.Complete
            }
            else -> BatteryReceiver.BatteryEvent.Charge

        }
        addBirdView {
            mFloatBirdView.showBattery(level, battery) {
                removeBirdIfIdle()
            }
        }

    }


    /**
     * This is the shared end of every temporary display: the bird window stays while either the
     * notification state or the music mode is active.
     */
    private fun removeBirdIfIdle() {
        if (viewState == ViewState.None && mode == Mode.None) {
            OverlayWindowManager.instance.removeView(mFloatBirdView)
        }
    }


    /**
     * Receivers broadcast through unnamed.EventBus instead of calling the service. The extra keys must
     * match those read in ActionReceiverCallback.
     */
    private object HeadsetEventSender {
        fun send(level: Int, name: String) {
            unnamed.EventBus.sendBroadcast(
                "ACTION_CONNECT_HEAD_PHONE",
                mapOf("level" to level, "name" to name)

            )
        }
    }

    private class BatteryEventSender : BatteryReceiver.BatteryListener {
        /**
         * Only the ordinal travels in the broadcast, and showBattery turns it back into a
         * BatteryEvent.
         */
        override fun onBatteryEvent(level: Int, state: BatteryReceiver.BatteryEvent) {
            unnamed.EventBus.sendBroadcast(
                "ACTION_START_BATTERY",
                mapOf("value" to level, "state" to state.ordinal)
            )
        }
    }

    /**
     * pointerShown is cleared here as well, unlike in removeAllViews, so the next music event can
     * show the bird again.
     */
    private fun resetState() {
        cancelPending()
        configureWindowParams()
        createViews()
        pointerShown = false
        viewState = ViewState.None
        mode = Mode.None
    }

    // ==================== Music ====================

    /**
     * 更新音乐界面指示，不显示小鸟
     */
    private fun updateMusicPointer() {
        // The strip is as tall as the pointer plus its top margin and 10dp wider than the pointer.
        // For Right, with a 1080 px screen, a 30 px margin and a 60 px pointer, x = 1080 − 30 − 60
        // = 990. Center relies on gravity and leaves x as it is. updateViewLayout needs the strip
        // to be attached already.
        mMusicTouchParams.height = dp(BirdSpec.pointerSize) + dp(BirdSpec.pointerTopMargin)
        mMusicTouchParams.width = dp(BirdSpec.pointerSizeWidth) + dp(10)
        when (BirdSpec.pointerPosition) {
            Alignment.Left.ordinal -> {
                mMusicTouchParams.gravity = Gravity.LEFT or Gravity.TOP
                mMusicTouchParams.x = dp(BirdSpec.pointerEdgeMargin) / 2
            }
            Alignment.Center.ordinal -> {
                mMusicTouchParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            }
            Alignment.Right.ordinal -> {
                mMusicTouchParams.gravity = Gravity.LEFT or Gravity.TOP
                mMusicTouchParams.x = ScreenUtils.width - dp(BirdSpec.pointerEdgeMargin) - dp(BirdSpec.pointerSizeWidth)
            }
        }
        OverlayWindowManager.instance.updateViewLayout(mMusicTouchView, mMusicTouchParams)
    }

    /**
     * 小图标模式
     */
    private fun showSmallMode() {
        // The strip is resized in place to the bird's width and to the bird's height plus 10dp, so
        // touches outside the small bird fall through.
        mode = Mode.Small
        mFloatBirdView.startMusicFly()
        updateMusicLayout(
            mFloatBirdView.musicWidth.toInt(),
            mFloatBirdView.birdHeight.toInt() + dp(10)
        )
    }

    /**
     * 完全打开大图标模式
     */
    private fun expandBird() {
        // Clearing pointerShown lets later music events show the bird again.
        pointerShown = false
        when (mode) {
            // Small grows to Big: the strip takes the full screen width and bird_parent_height so
            // the control row can be tapped.
            Mode.Small -> {
                mode = Mode.Big
                mFloatBirdView.startMusicFlyMore()
                updateMusicLayout(ScreenUtils.width, resources.getDimension(R.dimen.bird_parent_height).toInt())
            }
            // From None, the pointer strip is removed and then added again at bird size by
            // showSmallBird. When mode is Big, nothing happens.
            Mode.None -> {
                removeMusicView()
                showSmallBird()
            }
            else -> {
            }
        }
    }

    /**
     * 小鸟模式
     */
    private fun showSmallBird() {
        // mode is set before the post, so events that arrive before the callback already see Small
        // and do not call showSmallBird a second time.
        mode = Mode.Small
        addBirdView {
            updateMusicViewSize(
                mFloatBirdView.musicWidth.toInt(),
                mFloatBirdView.birdHeight.toInt() + dp(10)
            )
            mFloatBirdView.resetMusicCallback()
        }
    }


    /**
     * 从小模式进行完全显示通知
     */
    private fun expandFromSmall() {
        // Expanding works only from the small banner, so a second fling or long press on an
        // expanded banner does nothing.
        if (viewState != ViewState.Small) return
        VibratorHelper.instance.vibrateClick()
        viewState = ViewState.Big
        notifyData?.run { mFloatBirdView.updateNotificationInfo(this) }
        // The strip is taller now so that the expanded banner can be touched, and the timer
        // restarts with the longer Big delay.
        updateSmallHeight(mFloatBirdView.notifyExpandTouchHeight)
        scheduleHide()
    }


    /**
     * 显示一定的事件隐藏通知
     */
    private fun scheduleHide(force: Boolean = false) {
        mNotifyHandler.removeCallbacksAndMessages(null)
        // With Small the delay is 3111 + 1000 = 4111 ms, with Big it is 5966 + 1000 = 6966 ms, and
        // a forced hide or None state gives 0.
        val delay = when {
            force -> 0L
            viewState == ViewState.Small -> 3111L + 1000
            viewState == ViewState.Big -> 5966L + 1000
            else -> 0L
        }
        mNotifyHandler.postDelayed({ onNotifyTimeout() }, delay)
    }

    /**
     * 隐藏通知
     */
    private fun onNotifyTimeout() {
        if (viewState == ViewState.Small) {
            mFloatBirdView.hideNotificationWithCallback { removeBirdIfIdle() }
        } else {
            mFloatBirdView.hideNotificationWithCallback { removeBirdIfIdle() }
        }
        // The state becomes None before the hide animation ends, so removeBirdIfIdle in the
        // callback sees the notification as gone. The strip is removed at once so a fading banner
        // no longer takes touches.
        viewState = ViewState.None
        removeSmallView()
    }

// ==================== Management Views ====================

    /**
     * 重置相关定时器
     */
    private fun cancelPending() {
        // Only mHandler is cleared; a hide timer on mNotifyHandler stays pending.
        mHandler.removeCallbacksAndMessages(null)
        onReset()
    }

    private fun onReset() {
    }

    /**
     * 隐藏音乐view
     */
    private fun removeMusicView() {
        OverlayWindowManager.instance.removeView(mMusicTouchView)
    }

    private fun removeSmallView() {
        OverlayWindowManager.instance.removeView(mSmallTouchView)
    }

    /**
     * 隐藏所有view
     */
    private fun removeAllViews() {
        OverlayWindowManager.instance.removeView(mFloatBirdView)
        removeMusicView()
        removeSmallView()

        // Both states are cleared after the views are removed, but pointerShown is left as it is.
        mode = Mode.None
        viewState = ViewState.None
    }

    /**
     * The notification banner's state: None is hidden, Small is the compact banner and Big is the
     * expanded one.
     */
    enum class ViewState {
        None,
        Small,
        Big
    }

    /**
     * The music bird's state: None is hidden or pointer only, Small is the small bird and Big is
     * the full player.
     */
    enum class Mode {
        None,
        Small,
        Big
    }


    private inner class NotificationGestureListener : SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // Any touch restarts the hide timer, so a banner stays while the user holds it;
            // returning true keeps the rest of the gesture coming.
            scheduleHide()
            return true
        }

        override fun onShowPress(e: MotionEvent) {
            super.onShowPress(e)
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // A mostly vertical downward fling expands and a mostly vertical upward fling hides at
            // once; with vx = 200, vy = 800 the banner expands, and with vy = −800 it hides. A
            // fling with equal or larger horizontal speed does nothing.
            if (velocityY > 0) {
                if (velocityY > abs(velocityX)) {
                    expandFromSmall()
                }
            } else {
                if (abs(velocityY) > abs(velocityX)) {
                    scheduleHide(true)
                }
            }

            return true
        }

        /**
         * Acting on onSingleTapUp, rather than waiting for onSingleTapConfirmed, opens the
         * notification without the double-tap delay.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            clickNotification()
            VibratorHelper.instance.vibrateHeavyClick()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            expandFromSmall()
            super.onLongPress(e)
        }

    }

    private inner class NotificationTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return mNotificationDetector.onTouchEvent(event)
        }
    }

    private inner class MusicTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return mMusicDetector.onTouchEvent(event)
        }
    }

    private inner class MusicGestureListener : SimpleOnGestureListener() {
        /**
         * Returning true keeps the rest of the gesture coming to the detector.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // With None only the pointer strip is there, and a downward fling brings the bird.
            // With Big, an upward fling collapses and any other fling posts the status bar event.
            when (mode) {
                //未显示时，往下滑动显示小鸟
                Mode.None -> {
                    if (velocityY > 0) {
                        expandBird()
                    }
                }
                Mode.Big -> if (velocityY < 0) {
                    showSmallMode()
                } else {
                    postStatusBarEvent()
                }
                Mode.Small -> {
                    //滑动斜率大于0.5
                    if (abs(velocityY) > abs(velocityX) / 2) {
                        if (velocityY > 0) {
                            expandBird()
                        } else {
                            // Passing true keeps the pointer strip, so an upward swipe hides the
                            // bird but leaves a place to swipe it back.
                            setVisibleState(true)
                        }
                    } else if (velocityX < 0) {
                        MediaKeyController.sendNext()
                        mFloatBirdView.slideMusicIconOut(true)
                    } else {
                        MediaKeyController.sendPrevious()
                        mFloatBirdView.slideMusicIconOut(false)
                    }
                }

            }
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            expandBird()
            super.onLongPress(e)
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // The control row is 178dp wide, centred, and starts 55dp above the bottom of
            // bird_parent_height. With a 1080 px strip at 3x density, left = 273 and right = 807,
            // previous ends at 405, next starts at 675, and play/pause spans 480 to 600.
            val left = (mMusicTouchView.width - dp(178)) / 2

            val right = (mMusicTouchView.width + dp(178)) / 2

            val controlTop = resources.getDimension(R.dimen.bird_parent_height) - (dp(40) + dp(15))
            if (mode == Mode.Big &&
                e.y > controlTop && e.x > left && e.x < right
            ) {
                // Three zones sit inside the strip: previous in the first 44dp, next in the last
                // 44dp, and play/pause in a 40dp band around the middle. A tap in the gaps between
                // them does nothing, but it is still consumed below.
                val previousRight = left + dp(44)
                val nextLeft = right - dp(44)
                val centerLeft = mMusicTouchView.width / 2 - dp(20)
                val centerRight = centerLeft + dp(40)
                if (e.x >= left && e.x < previousRight) {
                    MediaKeyController.sendPrevious()
                } else if (e.x >= centerLeft && e.x < centerRight) {
                    mFloatBirdView.toggleMusicPlayback()
                } else if (e.x >= nextLeft && e.x < right) {
                    MediaKeyController.sendNext()
                }
                return true
            }
            //根据名称打开音乐播放器
            if (playerPackage.isEmpty() || mode == Mode.None) {
                expandBird()
            } else {
                if (mode == Mode.Big) {
                    showSmallMode()
                }
                AppListManager.launchApp(playerPackage, applicationContext)
            }
            return true
        }
    }


    /**
     * The strip is removed and added again rather than updated, because in the showSmallBird path
     * it may not be attached yet.
     */
    private fun updateMusicViewSize(width: Int, height: Int) {
        //先移除音乐触摸view再重新添加
        removeMusicView()
        mMusicTouchParams.height = height
        mMusicTouchParams.width = width
        when (BirdSpec.pointerPosition) {
            Alignment.Left.ordinal -> {
                mMusicTouchParams.gravity = Gravity.LEFT or Gravity.TOP
                mMusicTouchParams.x = dp(BirdSpec.pointerEdgeMargin)
                // Left and Right widen the strip by the pointer width. For Right, x + width =
                // screen width − edge margin: 1080 − 30 − 60 − 300 = 690, plus a width of 360,
                // ends at 1050.
                mMusicTouchParams.width = mMusicTouchParams.width + dp(BirdSpec.pointerSizeWidth)
            }
            Alignment.Center.ordinal -> {
                mMusicTouchParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            }
            Alignment.Right.ordinal -> {
                mMusicTouchParams.gravity = Gravity.LEFT or Gravity.TOP
                mMusicTouchParams.x = ScreenUtils.width - dp(BirdSpec.pointerEdgeMargin) - dp(BirdSpec.pointerSizeWidth) - width
                mMusicTouchParams.width = mMusicTouchParams.width + dp(BirdSpec.pointerSizeWidth)
            }
        }
        OverlayWindowManager.instance.addView(mMusicTouchView, mMusicTouchParams)
    }

    /**
     * The size and gravity math matches updateMusicViewSize, but the strip is updated in place, so
     * it must already be attached.
     */
    fun updateMusicLayout(width: Int, height: Int) {
        mMusicTouchParams.height = height
        mMusicTouchParams.width = width
        when (BirdSpec.pointerPosition) {
            Alignment.Left.ordinal -> {
                mMusicTouchParams.gravity = Gravity.LEFT or Gravity.TOP
                mMusicTouchParams.x = dp(BirdSpec.pointerEdgeMargin)
                mMusicTouchParams.width = mMusicTouchParams.width + dp(BirdSpec.pointerSizeWidth)
            }
            Alignment.Center.ordinal -> {
                mMusicTouchParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            }
            Alignment.Right.ordinal -> {
                mMusicTouchParams.gravity = Gravity.LEFT or Gravity.TOP
                mMusicTouchParams.x = ScreenUtils.width - dp(BirdSpec.pointerEdgeMargin) - dp(BirdSpec.pointerSizeWidth) - width
                mMusicTouchParams.width = mMusicTouchParams.width + dp(BirdSpec.pointerSizeWidth)
            }
        }

        OverlayWindowManager.instance.updateViewLayout(mMusicTouchView, mMusicTouchParams)
    }

    /**
     * This updates a strip that is already attached, while updateSmallViewHeight adds it;
     * onReceiveNotification adds the strip before expandFromSmall ever resizes it.
     */
    fun updateSmallHeight(height: Int) {
        mSmallTouchParams.height = height
        OverlayWindowManager.instance.updateViewLayout(mSmallTouchView, mSmallTouchParams)
    }

    private fun updateSmallViewHeight(height: Int) {
        mSmallTouchParams.height = height
        OverlayWindowManager.instance.addView(mSmallTouchView, mSmallTouchParams)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // If the process is killed, the system restarts the service and delivers the last intent
        // again, so the intent is never null here.
        return START_REDELIVER_INTENT
    }

    /**
     * All listeners are unregistered before the overlays are removed, so no late event touches a
     * view that has been detached.
     */
    override fun onDestroy() {
        unnamed.EventBus.unregisterListeners(this)
        HeadPhonePlugReceiver.unregister(this)
        BatteryReceiver.unregister(this)
        ScreenBroadcastReceiver.unregister(this)
        AppInstallReceiver.unregister(this)
        BirdNotificationService.setNotificationCallback(null)
        EventBus.getDefault().unregister(this)
        removeAllViews()
        super.onDestroy()
    }

    /**
     * 隐藏音乐显示，pointer 为 true 时保留指示器
     */
    private fun setVisibleState(pointer: Boolean? = false) {
        pointerShown = pointer == true
        if (pointer == true) {
            updateMusicPointer()
        } else {
            removeMusicView()
        }
        if (mode == Mode.None) return
        mode = Mode.None
        mFloatBirdView.closeMusic(pointer) {
            removeBirdIfIdle()
        }
    }

    private fun postStatusBarEvent() {
        // The event goes to the default greenrobot bus, and whichever subscriber handles
        // StatusBarEvent acts on it.
        EventBus.getDefault().post(BirdAccessibilityService.StatusBarEvent())
    }
}
