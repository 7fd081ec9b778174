/*
 * Animates a pill-shaped view through a fixed life cycle by rewriting its FrameLayout margins and
 * its GradientDrawable corner radius on every animator frame. showEgg places it at a small egg
 * slot; startGrow widens it to given edges and then chains into a fly toward the subclass's
 * flyBottom, flyLeft and flyRight; startFlyMore can move it further and change its radius.
 * startClose either shrinks it to bird size and then to the egg, or goes straight to the egg, and
 * the close ends by hiding the view and running the stored callback. Each start method snapshots
 * the current margins and the deltas into fields that the companion update functions read, so the
 * snapshot must be taken before its animator starts. animState records the last step reached.
 */
package com.evlania.bird.view.base

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout

import com.evlania.bird.R
import com.evlania.bird.util.BirdSpec

import kotlin.math.max
import kotlin.math.roundToInt

import unnamed.Alignment
import unnamed.DimensionUtils
import unnamed.ScreenUtils

/**
 * Subclasses supply the background and the fly targets, and can hook into each step through the
 * open on* methods. All geometry is in pixels: right and bottom are kept as margins, measured from
 * the screen width and the bird_parent_height dimension.
 */
abstract class BaseBirdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Corner radius at the start of a close or shrink and how much it drops by the end; updateFly
     * also keeps startRadius current on every fly frame.
     */
    private var startRadius: Float = 0F
    private var radiusDelta: Float = 0F

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the view.
     */
    var mHandler: Handler = Handler()
    /**
     * Last step reached. cancelAnimations does not change it, and showEgg does not reset it to
     * Egg.
     */
    var animState: AnimState

    var birdPosition: Alignment
        private set

    init {
        // This reads an abstract property during construction, so implementations must not read
        // subclass state, which is not yet initialised here.
        setBackgroundResource(birdBackgroundId)
        animState = AnimState.Egg
        birdPosition = Alignment.Center
    }

    /**
     * Grow snapshot: the margins when startGrow was called and the margin change needed to reach
     * the target edges.
     */
    private var growStartLeft: Int = 0
    private var growStartTop: Int = 0
    private var growStartRight: Int = 0
    private var growStartBottom: Int = 0
    private var growLeftDelta: Float = 0F
    private var growRightDelta: Float = 0F
    private var growBottomDelta: Float = 0F
    private var growTopDelta: Float = 0F
    /**
     * Float margins from the latest grow frame, kept before rounding.
     */
    private var currentLeft: Float = 0F
    private var currentTop: Float = 0F
    private var currentRight: Float = 0F
    private var currentBottom: Float = 0F

    /**
     * Fly-more snapshot; the radius pair lets the end listener report the final radius as start
     * plus delta.
     */
    private var flyMoreStartLeft: Int = 0
    private var flyMoreStartRight: Int = 0
    private var flyMoreStartBottom: Int = 0
    private var flyMoreStartRadius: Float = 0F
    private var flyMoreLeftDelta: Float = 0F
    private var flyMoreRightDelta: Float = 0F
    private var flyMoreBottomDelta: Float = 0F
    private var flyMoreRadiusDelta: Float = 0F

    /**
     * Fly snapshot, taken by startFlying from the margins the view has when the fly begins.
     */
    private var flyStartBottom: Int = 0
    private var flyStartLeft: Int = 0
    private var flyStartRight: Int = 0
    private var flyBottomDelta: Float = 0F
    private var flyLeftDelta: Float = 0F
    private var flyRightDelta: Float = 0F
    /**
     * Start point shared by close and shrink. updateFly also overwrites these on every frame, and
     * updateFlyMore reads startTop as its fixed top, so a fly-more expects a fly to have run
     * first.
     */
    private var startTop: Float = 0F
    private var startBottom: Float = 0F
    private var startLeft: Float = 0F
    private var startRight: Float = 0F

    /**
     * Start minus target, so the close and shrink updates subtract delta * ratio: at ratio 0 the
     * margin is the start, and at ratio 1 it is the target.
     */
    private var topDelta: Float = 0F
    private var leftDelta: Float = 0F
    private var rightDelta: Float = 0F
    private var bottomDelta: Float = 0F

    /**
     * Set by startClose and invoked only when the close-to-egg animator ends without being
     * cancelled.
     */
    var mCloseCallback: (() -> Unit)? = null

    /**
     * True while cancelAnimations runs, so the end listeners that a cancel still calls do nothing.
     */
    private var cancelling = false

    var birdChild: View? = null
        private set

    /**
     * Copied into flyAnimator on every startFlying call, so a subclass override takes effect on
     * each fly.
     */
    open val flyDuration: Long get() = 433
    /**
     * Target edges for startFlyMore. Right and bottom are edges, not margins; startFlyMore
     * subtracts them from the screen width and parentHeight.
     */
    open val flyMoreLeft: Float get() = 0F
    open val flyMoreRight: Float get() = 0F
    open val flyMoreBottom: Float get() = 0F

    /**
     * Margins that place the view exactly on the bird rectangle; each margin is the distance from
     * that edge to the matching side of the parent area.
     */
    val parentHeight: Float get() = resources.getDimension(R.dimen.bird_parent_height)
    val birdTopMargin: Float get() = birdTop
    val birdBottomMargin: Float get() = parentHeight - birdBottom
    val birdLeftMargin: Float get() = birdLeft
    val birdRightMargin: Float get() = ScreenUtils.getScreenWidth() - birdRight
    val eggTopMargin: Int get() = DimensionUtils.dp(BirdSpec.pointerTopMargin)

    /**
     * Bottom margin that leaves the egg dp(pointerSize) tall below eggTopMargin.
     */
    val eggBottomMargin: Float
        get() = parentHeight - eggTopMargin - DimensionUtils.dp(BirdSpec.pointerSize)

    /**
     * At least 9% of the screen width: on a 1080 px screen that is 97.2 px, unless dp(pointerSize)
     * is larger.
     */
    open val birdHeight: Float
        get() = max(ScreenUtils.getScreenWidth() * 0.09F, DimensionUtils.dp(BirdSpec.pointerSize).toFloat())

    /**
     * Equal pointer sizes reuse birdHeight; otherwise the width is never narrower than birdHeight.
     */
    open val birdWidth: Float
        get() = if (BirdSpec.pointerSize == BirdSpec.pointerSizeWidth) {
            birdHeight
        } else {
            max(DimensionUtils.dp(BirdSpec.pointerSizeWidth).toFloat(), birdHeight)
        }

    val birdBottom: Float get() = birdHeight + birdTop
    val birdRight: Float get() = birdLeft + birdWidth

    /**
     * Centres the bird vertically on the egg by moving it up by half the extra height, but never
     * above dp(4). Example: an egg top of 30 px, birdHeight 100 px and a pointer of 40 px give 30
     * - 30 = 0; that is below dp(4), so dp(4) is used.
     */
    val birdTop: Float
        get() {
            val diff = DimensionUtils.dp(BirdSpec.pointerTopMargin) - (birdHeight - DimensionUtils.dp(BirdSpec.pointerSize)) / 2
            return if (diff < DimensionUtils.dp(4)) {
                DimensionUtils.dp(4).toFloat()
            } else {
                DimensionUtils.dp(BirdSpec.pointerTopMargin) - (birdHeight - DimensionUtils.dp(BirdSpec.pointerSize)) / 2
            }
        }

    /**
     * Example for Center on a 1080 px screen with width 97.2: (1080 - 97.2) / 2 = 491.4.
     */
    val birdLeft: Float
        get() = when (birdPosition) {
            Alignment.Left -> DimensionUtils.dp(BirdSpec.pointerEdgeMargin).toFloat()
            Alignment.Center -> (ScreenUtils.getScreenWidth() - birdWidth) / 2
            Alignment.Right -> ScreenUtils.getScreenWidth() - DimensionUtils.dp(BirdSpec.pointerEdgeMargin) - birdWidth
        }

    /**
     * Corner radius that startFlyMore animates toward.
     */
    val flyMoreRadius: Float get() = DimensionUtils.dp(BirdSpec.screenRadius) - birdTop
    abstract val flyBottom: Float
    abstract val flyLeft: Float
    abstract val flyRight: Float

    abstract val birdBackgroundId: Int

    val batteryWidth: Float
        get() = ScreenUtils.getScreenWidth() * 0.82F

    /**
     * Places the view at the egg slot without animation. position is an Alignment ordinal, and it
     * is ignored when the screen forces centring. Running animators are cancelled only after the
     * margins are set.
     */
    open fun showEgg(position: Int) {
        birdPosition = if (ScreenUtils.isCenterForced()) {
            Alignment.Center
        } else {
            position.toBirdPosition()
        }
        visibility = View.VISIBLE
        DimensionUtils.setHorizontalMargins(this, getEggLeftMargin(), getEggRightMargin())
        DimensionUtils.setVerticalMargins(this, eggTopMargin, eggBottomMargin.roundToInt())
        cancelAnimations()
    }

    /**
     * Margins for an egg dp(pointerSizeWidth) wide. On each side, the two margins plus that width
     * make up the screen width.
     */
    private fun getEggLeftMargin(): Int = when (birdPosition) {
        Alignment.Left -> DimensionUtils.dp(BirdSpec.pointerEdgeMargin)
        Alignment.Center -> (ScreenUtils.getScreenWidth() - DimensionUtils.dp(BirdSpec.pointerSizeWidth)) / 2
        Alignment.Right -> ScreenUtils.getScreenWidth() - DimensionUtils.dp(BirdSpec.pointerSizeWidth) - DimensionUtils.dp(BirdSpec.pointerEdgeMargin)
    }

    private fun getEggRightMargin(): Int = when (birdPosition) {
        Alignment.Left -> ScreenUtils.getScreenWidth() - DimensionUtils.dp(BirdSpec.pointerSizeWidth) - DimensionUtils.dp(BirdSpec.pointerEdgeMargin)
        Alignment.Center -> (ScreenUtils.getScreenWidth() - DimensionUtils.dp(BirdSpec.pointerSizeWidth)) / 2
        Alignment.Right -> DimensionUtils.dp(BirdSpec.pointerEdgeMargin)
    }

    /**
     * Targets are edges. Example: a 1080 px screen, a right edge of 900 and a current right margin
     * of 100 give flyRightDelta 80, so the right margin runs from 100 to 180. The top is not
     * animated here, because updateFly pins it to birdTop.
     */
    fun startFlying(bottom: Float, left: Float, right: Float) {
        cancelAnimations()
        // LayoutParams resolves to FrameLayout.LayoutParams; any other params type makes this cast
        // throw.
        val fl = (this.layoutParams as LayoutParams)
        flyStartBottom = fl.bottomMargin
        flyStartLeft = fl.leftMargin
        flyStartRight = fl.rightMargin
        flyBottomDelta = parentHeight - bottom - fl.bottomMargin
        flyLeftDelta = left - fl.leftMargin
        flyRightDelta = ScreenUtils.getScreenWidth() - right - fl.rightMargin
        flyAnimator.duration = flyDuration
        // onFlyPrepare runs before the animator starts; onFlyStart follows from the start
        // listener.
        onFlyPrepare()
        flyAnimator.start()
    }

    // Maps an ordinal to its position, Center when no position matches
    fun Int.toBirdPosition(): Alignment = when (this) {
        Alignment.Left.ordinal -> Alignment.Left
        Alignment.Right.ordinal -> Alignment.Right
        else -> Alignment.Center
    }

    /**
     * Unlike startFlying and startClose, this does not cancel running animators. A null duration
     * keeps the animator's last value, which starts as 133 ms because 400 / 3 is integer division.
     */
    fun startGrow(left: Float, top: Float, right: Float, bottom: Float, duration: Long? = null) {
        val fl = (this.layoutParams as LayoutParams)
        growStartLeft = fl.leftMargin
        growStartTop = fl.topMargin
        growStartRight = fl.rightMargin
        growStartBottom = fl.bottomMargin
        growLeftDelta = left - growStartLeft
        growTopDelta = top - growStartTop
        growRightDelta = ScreenUtils.getScreenWidth() - right - fl.rightMargin
        growBottomDelta = parentHeight - bottom - fl.bottomMargin
        if (duration != null) {
            growAnimator.duration = duration
        }
        growAnimator.start()
    }

    /**
     * A null runToEgg behaves like false. The callback fires only when the close-to-egg animation
     * ends, and the shrink path also reaches that point. A step still running, such as the fly, is
     * cancelled first, so it no longer writes the start margins that the close reads.
     */
    open fun startClose(runToEgg: Boolean? = false, callback: (() -> Unit)? = null) {
        // Cancels first, so a running step such as the fly stops writing the start fields before
        // the close reads them.
        cancelAnimations()
        mCloseCallback = callback
        if (runToEgg == true) {
            closeToEgg()
        } else {
            startShrink()
        }
    }

    /**
     * The target is the bird rectangle with corner radius birdHeight / 2. The background cast
     * throws if it is not a GradientDrawable. When the shrink ends it continues into closeToEgg
     * with 166 ms, for 566 ms in total.
     */
    fun startShrink() {
        val fl = (this.layoutParams as LayoutParams)
        topDelta = fl.topMargin - birdTopMargin
        bottomDelta = (fl.bottomMargin - birdBottomMargin)
        leftDelta = (fl.leftMargin - birdLeftMargin)
        rightDelta = (fl.rightMargin - birdRightMargin)
        startTop = fl.topMargin.toFloat()
        startBottom = fl.bottomMargin.toFloat()
        startLeft = fl.leftMargin.toFloat()
        startRight = fl.rightMargin.toFloat()
        startRadius = (background as GradientDrawable).cornerRadius
        radiusDelta = startRadius - birdHeight / 2
        shrinkAnimator.start()
    }

    /**
     * Both the default and a null argument give 400 ms. The radius ends at half of
     * dp(pointerSize).
     */
    fun closeToEgg(duration: Long? = 400) {
        val fl = (this.layoutParams as LayoutParams)
        topDelta = fl.topMargin - eggTopMargin.toFloat()
        bottomDelta = (fl.bottomMargin - eggBottomMargin)
        leftDelta = (fl.leftMargin - getEggLeftMargin()).toFloat()
        rightDelta = (fl.rightMargin - getEggRightMargin()).toFloat()
        startTop = fl.topMargin.toFloat()
        startBottom = fl.bottomMargin.toFloat()
        startLeft = fl.leftMargin.toFloat()
        startRight = fl.rightMargin.toFloat()
        startRadius = (background as GradientDrawable).cornerRadius
        radiusDelta = startRadius - DimensionUtils.dp(BirdSpec.pointerSize) / 2F
        closeToEggAnimator.duration = duration ?: 400
        closeToEggAnimator.start()
    }

    /**
     * It has two listeners, which are called in the order they were added. The first reports the
     * start and sets Growing; the second moves to Bird and chains into the fly.
     */
    private val growAnimator = ValueAnimator.ofFloat(0F, 1F).apply {
        duration = 400 / 3
        interpolator = AccelerateInterpolator()
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                onGrowStart()
                animState = AnimState.Growing
            }

            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        addUpdateListener { animator -> updateGrow(this@BaseBirdView, animator) }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                if (cancelling) return
                animState = AnimState.Bird
                // startFlying cancels every animator before reading the margins, so the fly starts
                // from the final grow frame.
                startFlyAfterGrow()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    fun startFlyAfterGrow() {
        startFlying(flyBottom, flyLeft, flyRight)
    }

    /**
     * The overshoot interpolator carries the ratio past 1 and back, so the margins briefly pass
     * the target before settling.
     */
    private val flyAnimator = ValueAnimator.ofFloat(0F, 1F).apply {
        duration = 400 + 33
        interpolator = OvershootInterpolator(1.1f)
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                onFlyStart()
                animState = AnimState.Flying
            }

            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        addUpdateListener { animator -> updateFly(this@BaseBirdView, animator) }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                if (cancelling) return
                animState = AnimState.Fly
                onFlyEnd()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    /**
     * It has no start listener; startFlyMore calls onFlyMoreStart itself before taking the
     * snapshot.
     */
    private val flyMoreAnimator = ValueAnimator.ofFloat(0F, 1F).apply {
        duration = 300
        interpolator = DecelerateInterpolator(0.8F)
        addUpdateListener { animator -> updateFlyMore(this@BaseBirdView, animator) }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                if (cancelling) return
                animState = AnimState.FlyMore
                // Reports the target radius, not the last value drawn on a frame.
                onFlyMoreEnd(flyMoreStartRadius + flyMoreRadiusDelta)
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    private val closeToEggAnimator = ValueAnimator.ofFloat(0F, 1F).apply {
        duration = 400
        interpolator = DecelerateInterpolator(1.1F)
        addUpdateListener { animator -> updateCloseToEgg(this@BaseBirdView, animator) }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            // Only a normal end hides the view and runs the callback; the callback stays stored
            // after it runs.
            override fun onAnimationEnd(animation: Animator) {
                if (cancelling) return
                animState = AnimState.Egg
                visibility = View.GONE
                mCloseCallback?.invoke()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    private val shrinkAnimator = ValueAnimator.ofFloat(0F, 1F).apply {
        duration = 400
        interpolator = DecelerateInterpolator(0.6F)
        addUpdateListener { animator -> updateShrink(this@BaseBirdView, animator) }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                if (cancelling) return
                // Chains into the egg close with a shorter 166 ms, starting from the shrunk
                // margins and radius.
                closeToEgg(400 - 234)
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    /**
     * On Android, cancelling a started animator also delivers its end callback; cancelling is set
     * meanwhile, so the end listeners above return at once.
     */
    fun cancelAnimations() {
        // The flag is cleared afterwards, so animators that later end by themselves still run
        // their end listeners.
        cancelling = true
        growAnimator.cancel()
        flyAnimator.cancel()
        flyMoreAnimator.cancel()
        closeToEggAnimator.cancel()
        shrinkAnimator.cancel()
        cancelling = false
    }

    /**
     * onFlyMoreStart runs before the snapshot, so any margin or radius change it makes becomes the
     * starting point. The top stays at the startTop left by the last fly frame.
     */
    fun startFlyMore() {
        onFlyMoreStart()
        val fl = (this.layoutParams as LayoutParams)
        flyMoreStartLeft = fl.leftMargin
        flyMoreStartRight = fl.rightMargin
        flyMoreStartBottom = fl.bottomMargin
        flyMoreLeftDelta = flyMoreLeft - fl.leftMargin
        flyMoreRightDelta = ScreenUtils.getScreenWidth() - flyMoreRight - fl.rightMargin
        flyMoreBottomDelta = parentHeight - flyMoreBottom - fl.bottomMargin
        flyMoreStartRadius = (background as GradientDrawable).cornerRadius
        flyMoreRadiusDelta = flyMoreRadius - (background as GradientDrawable).cornerRadius
        flyMoreAnimator.start()
    }

    open fun onGrowStart() {}

    open fun onFlyStart() {}

    open fun onFlyEnd() {}

    open fun onFlyProgress(ratio: Float, radius: Float) {}

    open fun onFlyPrepare() {}

    open fun onFlyMoreEnd(radius: Float) {}

    open fun onFlyMoreStart() {}

    open fun onGrowProgress(ratio: Float) {}

    open fun onCloseProgress(ratio: Float) {}

    /**
     * The child fills this view and is kept in birdChild for later access.
     */
    fun attachBirdChild(view: View) {
        birdChild = view
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Does nothing when the background is not a GradientDrawable, unlike the hard casts in the
     * start methods.
     */
    fun setBgRadius(radius: Float) {
        (background as? GradientDrawable)?.cornerRadius = radius
    }

    /**
     * Half of the current height, so the shape stays a pill. Example: parentHeight 200, top 20 and
     * bottom 80 give (200 - 80 - 20) / 2 = 50. The ratio is not used here.
     */
    open fun calculateBgRadius(top: Int, bottom: Int, intervalRatio: Float): Float {
        return (parentHeight - bottom - top) / 2F
    }

    /**
     * Listed in life-cycle order. Growing and Flying are set when their animators start; Bird, Fly
     * and FlyMore are set at normal ends; Egg is set when the close ends.
     */
    enum class AnimState {
        Egg, Growing, Bird, Flying, Fly, FlyMore
    }



    companion object {
        /**
         * With delta = start - target, a top moving from 40 to 10 has delta 30, so at ratio 0.5
         * the top is 40 - 15 = 25.
         */
        fun updateCloseToEgg(view: BaseBirdView, animation: ValueAnimator) {
            val animRatio = animation.animatedValue as Float
            view.onCloseProgress(animRatio)
            val top = view.startTop - view.topDelta * animRatio
            val bottom = view.startBottom - view.bottomDelta * animRatio
            val left = view.startLeft - view.leftDelta * animRatio
            val right = view.startRight - view.rightDelta * animRatio
            val radius = view.startRadius - view.radiusDelta * animRatio
            DimensionUtils.setMargins(view, left.roundToInt(), top.roundToInt(), right.roundToInt(), bottom.roundToInt())
            view.setBgRadius(radius)
        }

        /**
         * Uses the same formula as the close, with the bird rectangle as the target; both report
         * through onCloseProgress.
         */
        fun updateShrink(view: BaseBirdView, animation: ValueAnimator) {
            val animRatio = animation.animatedValue as Float
            view.onCloseProgress(animRatio)
            val top = view.startTop - view.topDelta * animRatio
            val bottom = view.startBottom - view.bottomDelta * animRatio
            val left = view.startLeft - view.leftDelta * animRatio
            val right = view.startRight - view.rightDelta * animRatio
            val radius = view.startRadius - view.radiusDelta * animRatio
            DimensionUtils.setMargins(view, left.roundToInt(), top.roundToInt(), right.roundToInt(), bottom.roundToInt())
            view.setBgRadius(radius)
        }

        /**
         * Reports through onGrowProgress, and with the overshoot the ratio can exceed 1. It writes
         * the start fields on each frame, so a later fly-more reads this top and radius.
         */
        fun updateFly(view: BaseBirdView, animation: ValueAnimator) {
            val animRatio = animation.animatedValue as Float
            view.onGrowProgress(animRatio)
            val top = view.birdTop
            val left = view.flyStartLeft + view.flyLeftDelta * animRatio
            val right = view.flyStartRight + view.flyRightDelta * animRatio
            val bottom = view.flyStartBottom + view.flyBottomDelta * animRatio
            DimensionUtils.setMargins(view, left.roundToInt(), top.roundToInt(), right.roundToInt(), bottom.roundToInt())
            view.startBottom = bottom
            view.startLeft = left
            view.startRight = right
            view.startTop = top
            view.startRadius = view.calculateBgRadius(top.roundToInt(), bottom.roundToInt(), animRatio)
            view.setBgRadius(view.startRadius)
        }

        /**
         * The radius is recomputed each frame from the rounded top and bottom margins.
         */
        fun updateGrow(view: BaseBirdView, animation: ValueAnimator) {
            val animRatio = animation.animatedValue as Float
            val left = view.growStartLeft + view.growLeftDelta * animRatio
            val top = view.growStartTop + view.growTopDelta * animRatio
            val right = view.growStartRight + view.growRightDelta * animRatio
            val bottom = view.growStartBottom + view.growBottomDelta * animRatio
            DimensionUtils.setMargins(view, left.roundToInt(), top.roundToInt(), right.roundToInt(), bottom.roundToInt())
            view.currentLeft = left
            view.currentRight = right
            view.currentBottom = bottom
            view.currentTop = top
            val radius = view.calculateBgRadius(top.roundToInt(), bottom.roundToInt(), animRatio)
            view.setBgRadius(radius)
        }

        /**
         * Only left, right, bottom and radius move; the top margin stays at startTop.
         */
        fun updateFlyMore(view: BaseBirdView, animation: ValueAnimator) {
            val animRatio = animation.animatedValue as Float
            val bottom = view.flyMoreStartBottom + view.flyMoreBottomDelta * animRatio
            val left = view.flyMoreStartLeft + view.flyMoreLeftDelta * animRatio
            val right = view.flyMoreStartRight + view.flyMoreRightDelta * animRatio
            val radius = view.flyMoreStartRadius + view.flyMoreRadiusDelta * animRatio
            view.onFlyProgress(animRatio, radius)
            DimensionUtils.setMargins(view, left.roundToInt(), view.startTop.roundToInt(), right.roundToInt(), bottom.roundToInt())
            view.setBgRadius(radius)
        }
    }
}
