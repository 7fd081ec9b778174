/*
 * Shows a music-player bird: a spinning cover, a scrolling word line, track and artist names, play
 * controls and a time/progress bar, all inside the bird child inflated at construction.
 * BaseBirdView drives size and shape through the onFly*, onGrow* and onClose* callbacks. startFly
 * runs its own shrink animator, which moves the view's margins and replays onFlyProgress
 * backwards. The cover spins through rotateAnim only while isPlaying, and onFlyMoreStart eases it
 * back to upright. Playback time is playOffset plus wall-clock time since setPlayState, refreshed
 * each second by a Handler loop that runs between startProgress and stopProgress.
 */
package com.evlania.bird.view.bird

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.evlania.bird.R
import com.evlania.bird.app.BirdApplication
import com.evlania.bird.util.BirdSpec
import com.evlania.bird.view.LinearProgressView
import com.evlania.bird.view.RoundImageView
import com.evlania.bird.view.base.BaseBirdView

import unnamed.Alignment
import unnamed.MediaKeyController
import unnamed.MusicEvent
import unnamed.ScreenUtils
import unnamed.dpToPx
import unnamed.getTextHeight
import unnamed.getTextWidth
import unnamed.setBottomMargin
import unnamed.setLeftTranslation
import unnamed.setMargins
import unnamed.setPosition
import unnamed.setSize
import unnamed.setStartMargin
import unnamed.setTopTranslation

import kotlin.math.min
import kotlin.math.roundToInt

class MusicBirdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BaseBirdView(context, attrs) {
    /**
     * Views found by findViewById are kept here. The non-local return in findViewCached leaves a
     * missing id uncached, so it is looked up again on every later call.
     */
    private val viewCache = mutableMapOf<Int, View>()

    fun findViewCached(id: Int): View? {
        return viewCache.getOrPut(id) { findViewById(id) ?: return null }
    }

    /**
     * Each message redraws the time and the bar, and updateProgress posts the next message one
     * second later. The loop runs until stopProgress removes pending messages.
     */
    private val progressHandler = Handler {
        updateProgress()
        true
    }

    /**
     * Room taken by the pointer; the Left and Right layouts shift the icon or the lottie by this
     * much.
     */
    private val musicLeftRightPositionMargin: Int
        get() = dpToPx(BirdSpec.pointerSizeWidth)
    /**
     * Width of the small music bar, half the screen: 540 px on a 1080 px screen.
     */
    val musicWidth: Float
        get() = ScreenUtils.getScreenWidth() * 0.5f

    override val birdBackgroundId: Int
        get() = R.drawable.shape_bird_music_bg

    override val flyBottom: Float
        get() = birdBottom

    /**
     * Left edge in the small state. For Center on a 1080 px screen it is (1080 - 540) / 2 = 270.
     * For Right, the pointer width and the edge margin are also subtracted, so bar plus pointer
     * end at the edge margin.
     */
    override val flyLeft: Float
        get() {
            return when (birdPosition) {
                Alignment.Center -> (ScreenUtils.getScreenWidth() - musicWidth) / 2
                Alignment.Left -> dpToPx(BirdSpec.pointerEdgeMargin).toFloat()
                Alignment.Right -> ScreenUtils.getScreenWidth() - dpToPx(BirdSpec.pointerSizeWidth) - musicWidth - dpToPx(
                    BirdSpec.pointerEdgeMargin)
            }
        }

    /**
     * Right edge in the small state; in the 1080 px example Center gives 810. For Center the span
     * equals musicWidth, while Left and Right also include the pointer width.
     */
    override val flyRight: Float
        get() {
            return when (birdPosition) {
                Alignment.Center -> (ScreenUtils.getScreenWidth() + musicWidth) / 2
                Alignment.Left -> dpToPx(BirdSpec.pointerEdgeMargin) + dpToPx(BirdSpec.pointerSizeWidth) + musicWidth
                Alignment.Right -> ScreenUtils.getScreenWidth() - dpToPx(BirdSpec.pointerEdgeMargin).toFloat()
            }
        }
    /**
     * Bounds of the expanded state: nearly full width with a 4dp inset on each side, and the
     * bottom 10dp above the parent height dimension.
     */
    override val flyMoreBottom: Float
        get() = resources.getDimension(R.dimen.bird_parent_height) - dpToPx(10).toFloat()
    override val flyMoreLeft: Float
        get() = dpToPx(4).toFloat()
    override val flyMoreRight: Float
        get() = ScreenUtils.getScreenWidth().toFloat() - dpToPx(4)
    /**
     * Margins of the expanded view as captured by startFly, plus how far each must travel to reach
     * the small bounds. updateFlyAnimation subtracts gap times the animated value from each
     * origin.
     */
    var mOriginBigLeft = 0F
    var mOriginBigRight = 0F
    var mOriginBigBottom = 0F
    var mLeftGap = 0F
    var mRightGap = 0F
    var mBottomGap = 0F
    /**
     * Start position of the word text and its travel to 20dp, 20dp. onFlyMoreStart fills these and
     * onFlyProgress reads them, so they stay 0 until onFlyMoreStart has run.
     */
    var mStartWordLeft = 0
    var mStartWordTop = 0
    var mGapWordLeft = 0
    var mGapWordTop = 0

    //关闭时动画
    val closeToSmallAnim = ValueAnimator.ofFloat(0f, 1f).apply {
        // The overshoot carries the value briefly past 1. Margins then pass the small bounds, and
        // onFlyProgress gets a slightly negative progress before settling.
        duration = 400L
        interpolator = OvershootInterpolator(0.9f)
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // Hides the control row as soon as shrinking begins.
                findViewCached(R.id.ll_music_bottom_button)?.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }
        })
        addUpdateListener {
            updateFlyAnimation(it)
        }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            // onFlyProgress can show the album box and the control row again while its progress is
            // above 0.7. Both are hidden here once the shrink ends and the state becomes Fly.
            override fun onAnimationEnd(animation: Animator) {
                animState = AnimState.Fly
                findViewCached(R.id.ll_album_name_container)?.visibility = View.GONE
                findViewCached(R.id.ll_music_bottom_button)?.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {
            }
        })
    }

    //封面旋转动画
    private val rotateAnim = ValueAnimator.ofFloat(0f, 360f).apply {
        // One turn takes 23 seconds and repeats until cancelled. startFly and setPlayState set its
        // range before starting it.
        duration = 23000L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            updateRotation(it)
        }
    }

    //灵动消失旋转动画
    private val resetRotateAnim = ValueAnimator.ofFloat(360f, 0f).apply {
        // onFlyMoreStart replaces these angles before each run, so the 360-to-0 range is only an
        // initial value.
        duration = 300L
        interpolator = DecelerateInterpolator(0.8f)
        addUpdateListener {
            updateResetRotation(it)
        }
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.view_music_bird_child, null)
        attachBirdChild(view)
    }

    //定义特殊动画
    override fun onFlyStart() {
        // Undoes any fade left by onCloseProgress.
        birdChild?.alpha = 1f
    }

    /**
     * Progress 0 is the small state and 1 the expanded one. The icon grows by 45dp, its margin by
     * 16dp and the lottie by 6dp. Corner radius is radius minus margin: with birdHeight 100 and
     * radius 50 at progress 0, size is 60, margin 20 and corner 30, half of 60, so the cover is a
     * circle.
     */
    override fun onFlyProgress(progress: Float, radius: Float) {
        val rotateRadius = (originMusicSize + dpToPx(45) * progress).roundToInt()
        val rotateMargin = (originMusicMargin + dpToPx(16) * progress).roundToInt()
        val rotateButtonRadius = (originMusicSize + dpToPx(6) * progress).roundToInt()
        findViewCached(R.id.iv_music_icon)?.setSize(rotateRadius, rotateRadius)
        (findViewCached(R.id.iv_music_icon) as RoundImageView).setCornerRadius((radius - rotateMargin).roundToInt())
        findViewCached(R.id.bv_bird_music_lottie)?.setStartMargin(rotateMargin)
        findViewCached(R.id.bv_bird_music_lottie)?.setSize(2 * rotateButtonRadius, rotateButtonRadius)

        //左右变化
        when (birdPosition) {
            Alignment.Left -> {
                // On the left the pointer sits before the icon, so its width is added to the start
                // margin.
                val start = musicLeftRightPositionMargin + rotateMargin
                findViewCached(R.id.iv_music_icon)?.setMargins(start, rotateMargin, 0, rotateMargin)
                findViewCached(R.id.bv_bird_music_lottie)?.setTopTranslation(rotateMargin / 2)
                // The word's bottom margin falls linearly to 0 as the view expands.
                val wordGap = originWordBottomMargin * (1 - progress)
                findViewCached(R.id.tv_music_word)?.setBottomMargin(wordGap.roundToInt())
            }
            Alignment.Center -> {
                findViewCached(R.id.iv_music_icon)?.setMargins(rotateMargin, rotateMargin, 0, rotateMargin)
                findViewCached(R.id.bv_bird_music_lottie)?.setTopTranslation(rotateMargin / 2)
            }
            Alignment.Right -> {
                // On the right the lottie's top translation also includes the pointer width.
                val topTranslation = rotateMargin / 2 + musicLeftRightPositionMargin
                findViewCached(R.id.iv_music_icon)?.setMargins(rotateMargin, rotateMargin, 0, rotateMargin)
                findViewCached(R.id.bv_bird_music_lottie)?.setTopTranslation(topTranslation)
                val wordGap = originWordBottomMargin * (1 - progress)
                findViewCached(R.id.tv_music_word)?.setBottomMargin(wordGap.roundToInt())
            }
        }

        //提示词移动
        val start = mStartWordLeft + mGapWordLeft * progress
        // Moves the word linearly toward 20dp, 20dp. With mStartWordLeft 200 and mGapWordLeft
        // -140, left is 130 at progress 0.5.
        val top = mStartWordTop + mGapWordTop * progress
        findViewCached(R.id.tv_music_word)?.setPosition(start.roundToInt(), top.roundToInt())

        // Reveals the album box and the controls late in the expansion. The visibility check
        // changes them once, not on every frame.
        if (progress > 0.7) {
            if (findViewCached(R.id.ll_album_name_container)?.visibility != View.VISIBLE) {
                findViewCached(R.id.ll_album_name_container)?.visibility = View.VISIBLE
                findViewCached(R.id.ll_music_bottom_button)?.visibility = View.VISIBLE
            }
        }
    }

    override fun onFlyMoreEnd(radius: Float) {
    }

    override fun onCloseProgress(progress: Float) {
        // Fades out over the first 30% of closing: 0.1 gives alpha 0.7 and 0.3 gives 0.1. Past 0.3
        // the child is hidden.
        if (progress > 0.3f) {
            if (birdChild?.visibility == View.VISIBLE) {
                birdChild?.visibility = View.GONE
            }
        } else {
            val cappedProgress = min(1f, progress)
            birdChild?.alpha = 1 - cappedProgress * 3
        }
    }

    override fun onFlyPrepare() {
        // Clears translations that initMusicLayout sets for Left and Right. The child stays hidden
        // until onGrowProgress shows it.
        birdChild?.setLeftTranslation(0)
        birdChild?.setTopTranslation(0)
        birdChild?.visibility = View.GONE
    }

    override fun onGrowProgress(progress: Float) {
        // Mirrors onCloseProgress: nothing shows until 0.7, then alpha is 1 - (1 - p) * 3, so 0.8
        // gives 0.4 and 1 gives 1.
        if (progress > 0.7f) {
            if (birdChild?.visibility != View.VISIBLE) {
                birdChild?.visibility = View.VISIBLE
            }
            val turnToAlpha = min(1f, progress)
            birdChild?.alpha = 1f - (1f - turnToAlpha) * 3
        }
    }

    override fun onGrowStart() {
        // A running turn is left alone so the cover does not snap back to 0. The turn starts only
        // while playing, as in startFly.
        if (rotateAnim.isRunning) {
            //灵动返回动画中
        } else if (isPlaying) {
            //开始旋转动画呀
            rotateAnim.start()
        }
    }

    /**
     * Stops the spin and eases the cover upright the shorter way for angles in 0..360. At 100
     * degrees it turns back to 0; at 270 it runs on to 360, which looks the same as 0.
     */
    override fun onFlyMoreStart() {
        rotateAnim.cancel()
        //灵动返回
        val iconRotation: Float = (findViewCached(R.id.iv_music_icon)?.rotation ?: 0F)
        if (iconRotation < 180f) {
            resetRotateAnim.setFloatValues(iconRotation, 0f)
        } else {
            resetRotateAnim.setFloatValues(iconRotation, 360f)
        }
        (findViewCached(R.id.tv_music_word) as TextView).let {
            // The word starts offset by its own text width and height; the gaps bring it to 20dp,
            // 20dp at full expansion.
            mStartWordLeft = it.getTextWidth()
            mStartWordTop = it.getTextHeight()
            //回到按钮处中心的位置
            mGapWordLeft = dpToPx(20) - mStartWordLeft
            mGapWordTop = dpToPx(20) - mStartWordTop
        }
        resetRotateAnim.start()


    }

    /**
     * 更新关闭动画
     */
    private fun updateFlyAnimation(animation: ValueAnimator) {
        // Value 0 keeps the captured expanded margins and value 1 reaches the small bounds: left
        // margin flyLeft, right margin screen width minus flyRight, bottom margin parentHeight
        // minus flyBottom. Progress is passed as 1 - value, so the expansion layout plays in
        // reverse.
        val value = animation.animatedValue as Float
        val leftMargin = (mOriginBigLeft - mLeftGap * value).roundToInt()
        val rightMargin = (mOriginBigRight - mRightGap * value).roundToInt()
        val bottomMargin = (mOriginBigBottom - mBottomGap * value).roundToInt()
        // The top margin follows birdTop rather than being interpolated.
        setMargins(leftMargin, birdTop.roundToInt(), rightMargin, bottomMargin)
        onFlyProgress(1 - value, birdHeight / 2f)
    }

    private val musicRadiusGap: Double
        get() = (originMusicMargin.toDouble() + dpToPx(16)) / 4.5 - originMusicRadius
    private val originMusicRadius: Double
        get() = originMusicSize / 2.0
    /**
     * The icon takes 0.6 of the bird height with a 0.2 margin on each side, so margin, icon and
     * margin fill the height: 20 + 60 + 20 for a height of 100.
     */
    private val originMusicSize: Double
        get() = birdHeight * 0.6
    private val originMusicMargin: Int
        get() = (birdHeight * 0.2).roundToInt()
    /**
     * For a height of 100 and a 20dp value of 40 px this gives 30.
     */
    private val originWordBottomMargin: Int
        get() {
            if (birdPosition == Alignment.Center) return 0
            return ((birdHeight - dpToPx(20)) / 2).roundToInt()
        }

    /**
     * 更新封面旋转动画
     */
    private fun updateRotation(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        findViewCached(R.id.iv_music_icon)?.rotation = value
    }

    /**
     * 恢复旋转动画
     */
    private fun updateResetRotation(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        findViewCached(R.id.iv_music_icon)?.rotation = value
    }

    /**
     * Selecting a TextView is what lets a marquee scroll. setMusicWord clears the selection first
     * and calls this later.
     */
    private fun resumeWordMarquee() {
        findViewCached(R.id.tv_music_word)?.isSelected = true
    }

    /**
     * 是否展示提示文字
     */
    fun setMusicWordVisible(show: Boolean) {
        findViewCached(R.id.tv_music_word)?.visibility = if (show) VISIBLE else GONE
    }

    fun slideIconOut(toLeft: Boolean) {
        // The icon slides half the bird height left or right while fading out over 600 ms, then
        // onSlideOutEnd brings it back.
        val v = if (toLeft) -birdHeight else birdHeight
        findViewCached(R.id.iv_music_icon)
            ?.animate()
            ?.translationX(v / 2f)
            ?.withEndAction {
                onSlideOutEnd()
            }
            ?.alpha(0f)
            ?.setDuration(600)
            ?.start()
    }

    private fun onSlideOutEnd() {
        // Snaps the icon back into place while it is still transparent, then fades it in over 200
        // ms and resets its horizontal scale.
        findViewCached(R.id.iv_music_icon)?.translationX = 0f
        findViewCached(R.id.iv_music_icon)
            ?.animate()
            ?.alpha(1f)
            ?.scaleX(1f)
            ?.setInterpolator(DecelerateInterpolator())
            ?.setDuration(200)?.start()

    }

    // 是否处于播放状态
    private var isPlaying: Boolean = false
    /**
     * Position in ms given at the last setPlayState, and the wall-clock time it was given;
     * updateProgress adds the time elapsed since then.
     */
    private var playOffset: Long = 0L
    private var playStartTime: Long = 0L
    /**
     * Track length in ms from setMusicData; a value of 0 or less leaves the bar empty.
     */
    private var musicDuration: Long = 0L
    /**
     * Stops startProgress from queuing a second message loop.
     */
    private var progressRunning: Boolean = false
    /**
     * When another track follows, the progress loop keeps running. The spin is cancelled either
     * way, and startClose receives the callback.
     */
    fun closeMusic(hasNext: Boolean, callback: () -> Unit) {
        if (!hasNext) {
            stopProgress()
        }
        rotateAnim.cancel()
        startClose(false, callback)
    }

    //-------新动画开始--------
    fun startFly() {
        //先执行关闭
        if (closeToSmallAnim.isRunning) return
        //记录当前边距
        val p = layoutParams as FrameLayout.LayoutParams
        // The cast needs FrameLayout.LayoutParams. These margins are where updateFlyAnimation
        // starts interpolating.
        mOriginBigLeft = p.leftMargin.toFloat()
        mOriginBigRight = p.rightMargin.toFloat()
        mOriginBigBottom = p.bottomMargin.toFloat()
        // Each gap is start minus target. A left margin of 12 and a flyLeft of 270 give -258, so
        // the margin grows from 12 to 270.
        mLeftGap = mOriginBigLeft - flyLeft
        mRightGap = mOriginBigRight - (ScreenUtils.getScreenWidth() - flyRight)
        mBottomGap = mOriginBigBottom - (parentHeight - flyBottom)
        closeToSmallAnim.start()
        // A spin already running keeps its angle; otherwise it restarts from 0, and only while
        // playing.
        if (!rotateAnim.isRunning) {
            rotateAnim.setFloatValues(0f, 360f)
            if (isPlaying) {
                rotateAnim.start()
            }
        }
    }

    fun hideMusicView(callback: () -> Unit) {
        // Drops pending base-class messages before hiding; the showEgg override also starts the
        // grow animation.
        mHandler.removeCallbacksAndMessages(null)
        birdChild?.visibility = View.GONE
        showEgg(BirdSpec.pointerPosition)
        initMusicLayout()
        callback()
    }

    fun initMusicLayout() {
        setMusicWordVisible(BirdSpec.musicWord)
        // Resets every child to small-state geometry. The icon's corner radius is half its size,
        // so it is round.
        val size = originMusicSize.toInt()
        val margin = originMusicMargin
        findViewCached(R.id.iv_music_icon)?.setSize(size, size)
        findViewCached(R.id.iv_music_icon)?.setMargins(margin, margin, 0, margin)
        (findViewCached(R.id.iv_music_icon) as RoundImageView).setCornerRadius(originMusicRadius.roundToInt())
        findViewCached(R.id.bv_bird_music_lottie)?.setSize(2 * size, size)
        findViewCached(R.id.bv_bird_music_lottie)?.setStartMargin(margin)
        findViewCached(R.id.bv_bird_music_lottie)?.setTopTranslation(dpToPx(10))
        findViewCached(R.id.ll_album_name_container)?.visibility = View.GONE
        findViewCached(R.id.ll_music_bottom_button)?.visibility = View.GONE

        // Places the album box beside the expanded icon. Its left edge is the expanded margin
        // (margin + 16dp), plus the expanded icon size, plus another 16dp. Its top centres a 56dp
        // block against the expanded icon. Its right margin is the expanded lottie width plus half
        // the expanded margin.
        val albumX = margin + dpToPx(16) * 2.0 + (originMusicSize + dpToPx(45))
        val albumY = margin + dpToPx(16) + (originMusicSize + dpToPx(45) - dpToPx(56)) / 2.0
        val controllerMargin = (originMusicSize + dpToPx(6)) * 2 + (margin + dpToPx(16)) / 2
        findViewCached(R.id.ll_album_name_container)?.setMargins(
            albumX.roundToInt(),
            albumY.roundToInt(),
            controllerMargin.roundToInt(),
            0
        )
        //左边情况要特殊处理
        if (birdPosition == Alignment.Left) {

            // The icon's leftMargin was set to margin just above, so this translation is pointer
            // width plus margin. The album box gets the same pointer offset.
            findViewCached(R.id.iv_music_icon)?.setLeftTranslation(musicLeftRightPositionMargin+(findViewCached(R.id.iv_music_icon)?.layoutParams as FrameLayout.LayoutParams).leftMargin)
            //盒子
            findViewCached(R.id.ll_album_name_container)?.setLeftTranslation((findViewCached(R.id.ll_album_name_container)?.layoutParams as FrameLayout.LayoutParams).leftMargin + musicLeftRightPositionMargin)
            //歌词
            findViewCached(R.id.tv_music_word)?.setMargins(
                (findViewCached(R.id.iv_music_icon)?.layoutParams as FrameLayout.LayoutParams).leftMargin + size,
                0,
                size + margin + dpToPx(10),
                originWordBottomMargin
            )

        }
        //右边情况要特殊处理
        else if (birdPosition == Alignment.Right) {

            // On the right the lottie is lowered by the pointer width, matching the Right case of
            // onFlyProgress.
            findViewCached(R.id.bv_bird_music_lottie)?.setTopTranslation(dpToPx(10) + musicLeftRightPositionMargin)
            findViewCached(R.id.tv_music_word)?.setMargins(
                margin + size,
                0,
                musicLeftRightPositionMargin + size + dpToPx(12),
                originWordBottomMargin
            )

        } else if (birdPosition == Alignment.Center) {
            // Center keeps the word's bottom margin at 0, like originWordBottomMargin.
            findViewCached(R.id.tv_music_word)?.setMargins(margin + size, 0, dpToPx(12) + margin + size, 0)

        }
    }

    fun updateProgress() {
        // Past 10 hours (36,000,000 ms) the position is treated as 0. For 125,400 ms the label
        // reads 02:05.
        var offset = playOffset + (System.currentTimeMillis() - playStartTime)
        if (offset > 60 * 60 * 10 * 1000) {
            offset = 0L
        }
        val totalSeconds = offset / 1000
        val m = (totalSeconds / 60).toInt()
        val s = (totalSeconds % 60).toInt()
        (findViewCached(R.id.tv_album_current_time) as TextView).text = String.format("%02d", m) + ":" + String.format("%02d", s)
        // The bar shows offset / musicDuration capped at 1, so it stays full once the offset
        // passes the duration.
        if (musicDuration <= 0L) {
            (findViewCached(R.id.lpv_music_progress) as LinearProgressView).setProgress(0f)
        } else {
            (findViewCached(R.id.lpv_music_progress) as LinearProgressView).setProgress(min(offset * 1f / musicDuration, 1f))
        }
        progressHandler.sendEmptyMessageDelayed(0, 1000)
    }

    fun startProgress() {
        // Clears any stray message, then runs updateProgress at once; it keeps rescheduling itself
        // from there.
        if (progressRunning) return
        progressRunning = true
        progressHandler.removeCallbacksAndMessages(null)
        progressHandler.sendEmptyMessage(0)

    }

    fun stopProgress() {
        progressHandler.removeCallbacksAndMessages(null)
        progressRunning = false
    }

    fun toggleMusicPlayback() {
        // Chooses the key from this view's own isPlaying flag, which only setPlayState and
        // setMusicData change.
        if (isPlaying) {
            MediaKeyController.sendPlayPause()
        } else {
            MediaKeyController.sendPlay()
        }
    }

    fun setPlayState(play: Boolean, offset: Long, fromUser: Boolean) {
        isPlaying = play
        playOffset = offset
        // Restarts the clock, so updateProgress counts only time after this report.
        playStartTime = System.currentTimeMillis()
        (findViewCached(R.id.iv_music_play) as ImageView).setImageResource(if (play) R.drawable.icon_music_pause else R.drawable.icon_music_play)
        // The spin is managed here only in the Fly state. A user-started play resumes from the
        // current angle modulo 360: 450 becomes 90 and the turn runs 90 to 450, so the cover does
        // not jump.
        if (animState == AnimState.Fly) {
            if (play && !rotateAnim.isRunning && fromUser) {
                val rotation = (findViewCached(R.id.iv_music_icon)?.rotation ?: 0f) % 360f
                rotateAnim.setFloatValues(rotation, rotation + 360f)
                rotateAnim.start()
            } else if (!play && rotateAnim.isRunning) {
                rotateAnim.cancel()
            }
        }
        // The progress loop always stops and restarts only for a user-started play.
        stopProgress()
        if (play && fromUser) {
            startProgress()
        }
    }

    fun setMusicWord(word: String) {
        // Clearing the selection stops the current scroll; it is selected again 1.8 seconds after
        // the new text is set.
        findViewCached(R.id.tv_music_word)?.isSelected = false
        (findViewCached(R.id.tv_music_word) as TextView).text = word
        findViewCached(R.id.tv_music_word)?.postDelayed({
            resumeWordMarquee()
        }, 1800)
    }

    override fun showEgg(position: Int) {
        super.showEgg(position)
        // Grows from the current bird bounds right after the egg is shown.
        startGrow(birdLeft, birdTop, birdRight, birdBottom)
    }

    fun setMusicData(data: MusicEvent) {
        // The progress loop starts only when media is reported active, but isPlaying is set to
        // true either way.
        if (MediaKeyController.isMusicActive()) {
            startProgress()
        }
        isPlaying = true
        (findViewCached(R.id.tv_music_track_name) as TextView).text = data.title ?: ""
        (findViewCached(R.id.tv_music_artist_name) as TextView).text = data.artist ?: ""
        // A bitmap cover takes priority. The URL is loaded with Glide, using the application
        // context, only when no bitmap was given.
        if (data.cover != null) {
            (findViewCached(R.id.iv_music_icon) as RoundImageView).setImageBitmap(data.cover)
        }
        if ((data.cover == null) && !data.coverUrl.isNullOrEmpty()) {
            data.coverUrl?.let {
                Glide.with(BirdApplication.appContext)
                    .load(it)
                    .into(findViewCached(R.id.iv_music_icon) as RoundImageView)
            }
        }
        musicDuration = data.duration

        // The total-time label is written only for a positive duration; otherwise it is left as it
        // was.
        if (data.duration > 0) {
            val totalSeconds = data.duration / 1000
            val m = (totalSeconds / 60).toInt()
            val s = (totalSeconds % 60).toInt()
            (findViewCached(R.id.tv_album_all_time) as TextView).text = String.format("%02d", m) + ":" + String.format("%02d", s)
        }


    }

}
