/*
 * Hosts the bird views for headphones, battery, music and notifications inside one fixed-height
 * layout, and forwards each call to the matching child by id. Children are found once through a
 * small id cache and cast to their concrete types, so the layout must hold a view of that type
 * under each id. One shared handler schedules the timed fly-more and close steps for music and
 * notifications. updatePointerLayout places and rounds the pointer view from the BirdSpec pointer
 * settings and the screen width.
 */
package com.evlania.bird.view.bird

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.evlania.bird.R
import com.evlania.bird.receiver.BatteryReceiver
import com.evlania.bird.util.BirdSpec
import unnamed.Alignment
import unnamed.DimensionUtils
import unnamed.MusicEvent
import unnamed.NotifyInfo
import unnamed.ScreenUtils
import kotlin.math.roundToInt

class NewBirdParentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Only lookups that find a view are cached, so an id that is missing is searched again on
     * every call.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Both showMusic and showNotification post to this handler, so clearing it in showNotification
     * also drops any pending music steps.
     */
    private val handler = Handler()

    init {
        LayoutInflater.from(context).inflate(R.layout.view_new_bird_parent, this)
        initLayout()
    }


    fun initLayout() {
        // Replaces any layout params set before with full width and a fixed 200 dp height; init
        // calls this after inflating.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(200))
    }

    fun updatePointerLayout() {
        // The saved pointer position is compared with Alignment ordinals; if it matches none of
        // them the margins stay as they were, but the corner radius below is still set.
        if (BirdSpec.pointerPosition == Alignment.Left.ordinal) {
            // Margins are given as left, top, right, bottom. Setting right to screen minus edge
            // minus width leaves the view exactly pointerSizeWidth wide: on a 1080 px screen with
            // a 30 px edge and a 120 px width, left is 30 and right is 930. In the same way the
            // bottom margin leaves it pointerSize tall.
            DimensionUtils.setMargins(
                findChildView(R.id.v_bird_fake)!!,
                DimensionUtils.dpToPx(BirdSpec.pointerEdgeMargin),
                DimensionUtils.dpToPx(BirdSpec.pointerTopMargin),
                ScreenUtils.getScreenWidth() - DimensionUtils.dpToPx(BirdSpec.pointerEdgeMargin) - DimensionUtils.dpToPx(BirdSpec.pointerSizeWidth),
                (resources.getDimension(R.dimen.bird_parent_height) - DimensionUtils.dpToPx(BirdSpec.pointerSize) - DimensionUtils.dpToPx(
                    BirdSpec.pointerTopMargin
                )).roundToInt()
            )
        } else if (BirdSpec.pointerPosition == Alignment.Center.ordinal) {
            // Equal side margins centre the pointer; with an odd leftover width, integer division
            // drops one pixel.
            DimensionUtils.setMargins(
                findChildView(R.id.v_bird_fake)!!,
                ( ScreenUtils.getScreenWidth() -DimensionUtils.dpToPx(BirdSpec.pointerSizeWidth)) / 2,
                DimensionUtils.dpToPx(BirdSpec.pointerTopMargin),
                ( ScreenUtils.getScreenWidth() - DimensionUtils.dpToPx(BirdSpec.pointerSizeWidth)) / 2,
                (resources.getDimension(R.dimen.bird_parent_height) - DimensionUtils.dpToPx(BirdSpec.pointerSize) - DimensionUtils.dpToPx(
                    BirdSpec.pointerTopMargin
                )).roundToInt()
            )

        } else if(BirdSpec.pointerPosition == Alignment.Right.ordinal){
            // Mirror of the Left case: the edge margin moves to the right side.
            DimensionUtils.setMargins(
                findChildView(R.id.v_bird_fake)!!,
                ScreenUtils.getScreenWidth()- DimensionUtils.dpToPx(BirdSpec.pointerEdgeMargin) - DimensionUtils.dpToPx(BirdSpec.pointerSizeWidth),
                DimensionUtils.dpToPx(BirdSpec.pointerTopMargin),
                DimensionUtils.dpToPx(BirdSpec.pointerEdgeMargin),
                (resources.getDimension(R.dimen.bird_parent_height) - DimensionUtils.dpToPx(BirdSpec.pointerSize) - DimensionUtils.dpToPx(
                    BirdSpec.pointerTopMargin
                )).roundToInt()
            )
        }
        (findChildView(R.id.v_bird_fake)!!.background as GradientDrawable).cornerRadius = DimensionUtils.dpToPx(BirdSpec.pointerSize).toFloat() / 2
    }

    // Looks up child views by id and caches them
    fun findChildView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            // findViewById searches this view and its descendants, so the cache holds only views
            // inside this parent.
            view = findViewById(id)
            if (view != null) viewCache[id] = view
        }
        return view
    }


    /**
     * Each forwarder casts the looked-up child, so a missing id or a view of another type throws
     * instead of doing nothing.
     */
    fun showHeadPhone(battery: Int, deviceName: String, callback: () -> Unit) {
        (findChildView(R.id.new_bird_head_phone) as NewHeadPhoneBirdView).showBattery(
            battery,
            deviceName,
            callback
        )
    }

    fun showBattery(batteryLevel: Int, batteryType: BatteryReceiver.BatteryEvent, callback: () -> Unit) {
        (findChildView(R.id.new_bird_battery) as NewBatteryBirdView).showBatteryState(
            batteryLevel,
            batteryType,
            callback
        )
    }

    fun closeMusic(
        hasNext: Boolean?,
        callback: () -> Unit
    ) {
        (findChildView(R.id.new_bird_music) as MusicBirdView).closeMusic(hasNext ?: false, callback)
    }

    fun slideMusicIconOut(toLeft: Boolean) {
        (findChildView(R.id.new_bird_music) as MusicBirdView).slideIconOut(toLeft)
    }

    fun showMusic(callback: () -> Unit) {
        (findChildView(R.id.new_bird_music) as MusicBirdView).hideMusicView(callback)
        handler.postDelayed(
            { (findChildView(R.id.new_bird_music) as MusicBirdView).startFlyMore() },
            3000 - 1800
        )
        handler.postDelayed(
            {
                (findChildView(R.id.new_bird_music) as MusicBirdView).startClose(false)
            },
            6000 - 3000
        )
    }

    fun startMusicFly() {
        (findChildView(R.id.new_bird_music) as MusicBirdView).startFly()
    }

    fun setMusicData(data: MusicEvent) {
        (findChildView(R.id.new_bird_music) as MusicBirdView).setMusicData(data)
    }

    fun setMusicWordVisible(visible: Boolean){
        (findChildView(R.id.new_bird_music) as MusicBirdView).setMusicWordVisible(visible)
    }
    fun setMusicProgress(playing: Boolean, currentPosition: Long, changed: Boolean) {
        (findChildView(R.id.new_bird_music) as MusicBirdView).setPlayState(
            playing,
            currentPosition,
            changed
        )
    }

    fun toggleMusicPlayback() {
        (findChildView(R.id.new_bird_music) as MusicBirdView).toggleMusicPlayback()
    }

    fun setMusicWord(word: String) {
        (findChildView(R.id.new_bird_music) as MusicBirdView).setMusicWord(word)
    }

    fun startMusicFlyMore() {
        (findChildView(R.id.new_bird_music) as MusicBirdView).startFlyMore()
    }

    fun resetMusicCallback() {
        (findChildView(R.id.new_bird_music) as MusicBirdView).hideMusicView {}
    }

    fun showNotification(icon: Drawable?, content: String) {
        // Drops every pending post, including music steps, so an earlier notification's close
        // cannot cut this one short.
        handler.removeCallbacksAndMessages(null)
        (findChildView(R.id.new_bird_notify) as NotificationBirdView).run {
            val info = NotifyInfo()
            info.appDrawable = icon
            // The title is always the app name string; only the icon and the content come from the
            // caller.
            info.title = resources.getString(R.string.app_name_release)
            info.content = content
            showNotification(info)
        }
        // Fly-more at 1200 ms and close at 2000 ms, both timed from this call.
        handler.postDelayed({
            (findChildView(R.id.new_bird_notify) as NotificationBirdView).startFlyMore()
        }, 1200)
        handler.postDelayed({
            (findChildView(R.id.new_bird_notify) as NotificationBirdView).startClose(false)
        }, 2000)
    }

    fun showNotificationBean(notifyInfo: NotifyInfo) {
        (findChildView(R.id.new_bird_notify) as NotificationBirdView).run {
            showNotification(notifyInfo)
        }
    }

    val smallNotificationHeight: Int get() {
        // toInt truncates, so a height of 59.8 becomes 59.
        return (findChildView(R.id.new_bird_notify) as NotificationBirdView).birdHeight.toInt()
    }

    fun hideNotificationWithCallback(callback: () -> Unit) {
        (findChildView(R.id.new_bird_notify) as NotificationBirdView).startClose(false, callback)
    }

    val containerMarginTop: Int get() {
        // The same top margin that updatePointerLayout gives the pointer.
        return DimensionUtils.dpToPx(BirdSpec.pointerTopMargin)
    }

    val notifyExpandTouchHeight: Int get() {
        // The parent height dimension in pixels, truncated to an int.
        return resources.getDimension(R.dimen.bird_parent_height).toInt()
    }

    fun updateNotificationInfo(bean: NotifyInfo) {
        (findChildView(R.id.new_bird_notify) as NotificationBirdView).showExpandedNotification(bean)
    }

    val birdHeight: Float get() {
        // Read from the music child, not from the notification child.
        return (findChildView(R.id.new_bird_music) as MusicBirdView).birdHeight
    }

    val musicWidth: Float get() {
        return (findChildView(R.id.new_bird_music) as MusicBirdView).musicWidth
    }
}
