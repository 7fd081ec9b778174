/*
 * Shows a rounded bubble pinned to the left or right screen edge and animates it between a small
 * anchor and two expanded states. Its size comes from bubbleSize and pointerWidth, both in dp. In
 * the container path, the outer frame widens, the battery container appears near the end, and
 * after 1000 ms CloseContainerTask shrinks it back, hides the frame and calls the caller's
 * callback. In the headphone path, the frame grows in both width and height, and after 1250 ms
 * CloseHeadPhoneTask collapses it the same way. The animators are built once in init, but their
 * update callbacks read bubbleSize, pointerWidth, edge and this view's own margins on every frame,
 * so later setter calls still affect those frames.
 */
package com.evlania.bird.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.evlania.bird.R
import com.evlania.bird.app.BirdConfig
import com.evlania.bird.util.DensityUtil
import unnamed.dpToPx
import unnamed.setLeftMargin
import unnamed.setRightMargin
import unnamed.setSize
import unnamed.setWidth
import kotlin.math.max
import kotlin.math.roundToInt

class BirdEdgeView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : FrameLayout(context, attributeSet) {
    /**
     * bar大小
     */
    var pointerWidth = 0
        set(value) {
            field = value
            // Only the outer frame's width changes here. Its height stays at bubbleSize until
            // updateBubbleLayout runs again.
            findViewById<FrameLayout>(R.id.fl_bird_edge_outer).setWidth(value.dpToPx())
        }

    /**
     * 锚点大小
     */
    private var bubbleSize = 20

    /**
     * The layout updates at once, but the container animators keep the range taken in init until
     * expandContainer sets a new one.
     */
    fun setSize(size: Int) {
        bubbleSize = size
        updateBubbleLayout()
    }

    /**
     * 屏幕边缘空出来的距离
     * 单位dp
     */
    private var edgeMargin = 25

    /**
     * 左右边缘选择
     */
    private var edge: Edge = Edge.LEFT

    /**
     * Only RIGHT touches the frame's gravity. Setting this before applyEdgeMargin decides which
     * side's margin that call writes.
     */
    fun setEdgeGravity(edge: Edge) {
        this.edge = edge
        if (edge == Edge.RIGHT) {
            val layoutParams =
                findViewById<FrameLayout>(R.id.fl_bird_edge_outer).layoutParams as FrameLayout.LayoutParams
            layoutParams.gravity = Gravity.RIGHT
        }
    }


    enum class Edge {
        LEFT, RIGHT
    }

    /**
     * The order matters: updateBubbleLayout needs the inflated children, and initAnimators reads
     * the defaults at that moment (bubbleSize 20, edgeMargin 25).
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_bird_edge, this)
        //宽高包裹内容
        this.layoutParams =
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        //更新锚点大小
        updateBubbleLayout()

        initAnimators()

        // The size argument is three fifths of 100 dp in px; at density 3 that is 300 * 3 / 5 =
        // 180.
        findViewById<HeadPhoneProgressView>(R.id.hppv_bird_headphone)
            .setProgress(0.75f, 100.dpToPx() * 3 / 5)
        findViewById<HeadPhoneProgressView>(R.id.hppv_bird_headphone).setSize(
            100.dpToPx() * 3 / 5,
            100.dpToPx() * 3 / 5
        )
    }

    /**
     * The container animators tween the outer frame's width in px, while the headphone animators
     * tween a fraction from 0 to 1. The close animators are internal so the Close*Task runnables
     * can start them.
     */
    private lateinit var expandContainerAnim: ValueAnimator
    internal lateinit var closeContainerAnim: ValueAnimator
    private lateinit var expandHeadPhoneAnim: ValueAnimator
    internal lateinit var closeHeadPhoneAnim: ValueAnimator

    private fun initAnimators() {
        // The starting range runs from the bubble width to half the screen minus both edge
        // margins. For example, a 1080 px screen at density 3 gives (1080 - 150) / 2 = 465.
        // expandContainer replaces this range before each use.
        expandContainerAnim = ValueAnimator.ofFloat(
            bubbleSize.dpToPx().toFloat(),
            (DensityUtil.getScreenWidth(context) - edgeMargin.dpToPx() * 2) / 2f
        )
        expandContainerAnim.duration = 550
        expandContainerAnim.interpolator = OvershootInterpolator(1.1f)
        expandContainerAnim.addUpdateListener(this::onExpandContainerUpdate)
        expandContainerAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {
            }

            override fun onAnimationEnd(p0: Animator?) {
            }

            override fun onAnimationCancel(p0: Animator?) {
            }

            // The frame is made visible at the start because both close animators set it to GONE
            // when they end.
            override fun onAnimationStart(p0: Animator?) {
                findViewById<FrameLayout>(R.id.fl_bird_edge_outer).visibility = View.VISIBLE
            }
        })
        expandContainerAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {
            }

            override fun onAnimationEnd(p0: Animator?) {
                // Holds the expanded state for 1 s, then collapses through closeContainerAnim.
                postDelayed(CloseContainerTask(this@BirdEdgeView), 1000)
            }

            override fun onAnimationCancel(p0: Animator?) {
            }

            override fun onAnimationStart(p0: Animator?) {
            }
        })
        closeContainerAnim = ValueAnimator.ofFloat(
            (DensityUtil.getScreenWidth(context) - edgeMargin.dpToPx() * 2) / 2f,
            bubbleSize.dpToPx().toFloat()
        )
        closeContainerAnim.duration = 550
        closeContainerAnim.interpolator = AccelerateInterpolator(1.1f)
        closeContainerAnim.addUpdateListener(this::onCloseContainerUpdate)
        closeContainerAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {
            }

            // Here the frame is hidden before the callback runs, whereas the headphone close path
            // calls its callback first.
            override fun onAnimationEnd(p0: Animator?) {
                findViewById<FrameLayout>(R.id.fl_bird_edge_outer).visibility = View.GONE
                containerCallback?.invoke()
            }

            override fun onAnimationCancel(p0: Animator?) {
            }

            override fun onAnimationStart(p0: Animator?) {
            }
        })
        // With overshoot, v briefly goes above 1, so the frame grows past its target size before
        // it settles.
        expandHeadPhoneAnim = ValueAnimator.ofFloat(0f, 1f)
        expandHeadPhoneAnim.duration = 550
        expandHeadPhoneAnim.interpolator = OvershootInterpolator(0.9f)
        expandHeadPhoneAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {
            }

            override fun onAnimationEnd(p0: Animator?) {
            }

            override fun onAnimationCancel(p0: Animator?) {
            }

            override fun onAnimationStart(p0: Animator?) {
                findViewById<FrameLayout>(R.id.fl_bird_edge_outer).visibility = View.VISIBLE
            }
        })
        expandHeadPhoneAnim.addUpdateListener(this::onExpandHeadPhoneUpdate)
        expandHeadPhoneAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {
            }

            override fun onAnimationEnd(p0: Animator?) {
                // Holds the headphone state for 1250 ms, then collapses through
                // closeHeadPhoneAnim.
                postDelayed(CloseHeadPhoneTask(this@BirdEdgeView), 1250)
            }

            override fun onAnimationCancel(p0: Animator?) {
            }

            override fun onAnimationStart(p0: Animator?) {
            }
        })
        closeHeadPhoneAnim = ValueAnimator.ofFloat(1f, 0f)
        closeHeadPhoneAnim.duration = 550
        closeHeadPhoneAnim.interpolator = AccelerateInterpolator(1.2f)
        closeHeadPhoneAnim.addUpdateListener(this::onCloseHeadPhoneUpdate)
        closeHeadPhoneAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {
            }

            override fun onAnimationEnd(p0: Animator?) {
                headPhoneCallback?.invoke()
                findViewById<FrameLayout>(R.id.fl_bird_edge_outer).visibility = View.GONE
            }

            override fun onAnimationCancel(p0: Animator?) {
            }

            override fun onAnimationStart(p0: Animator?) {
            }
        })
    }


    /**
     * If the frame has no layout params yet, this makes it a bubbleSize square. Otherwise its
     * width comes from pointerWidth and its height from bubbleSize. The text is bubbleSize / 2.5
     * dip, so 20 gives 8. The corner radius is half the height, which gives the ends a full round.
     * The cast assumes the frame's background is a GradientDrawable.
     */
    private fun updateBubbleLayout() {
        //更新锚点大小
        if (findViewById<FrameLayout>(R.id.fl_bird_edge_outer).layoutParams == null) {
            findViewById<FrameLayout>(R.id.fl_bird_edge_outer).layoutParams =
                FrameLayout.LayoutParams(bubbleSize.dpToPx(), bubbleSize.dpToPx())
        } else {
            val fl = findViewById<FrameLayout>(R.id.fl_bird_edge_outer)
            (fl.layoutParams as FrameLayout.LayoutParams).apply {
                width = pointerWidth.dpToPx()
                height = bubbleSize.dpToPx()
            }
        }

        //更新文字大小
        findViewById<TextView>(R.id.tv_bird_content)
            .setTextSize(TypedValue.COMPLEX_UNIT_DIP, bubbleSize / 2.5f)
        // The text is inset by half the bubble height in px; at density 3 with a size of 20, that
        // is 30.
        findViewById<TextView>(R.id.tv_bird_content).setLeftMargin(
            (bubbleSize.dpToPx() * 0.5).toInt()
        )
        //更新电池大小
        findViewById<BatteryView>(R.id.bv_bird_battery).setRightMargin(
            (bubbleSize.dpToPx() * 0.5).toInt()
        )
        findViewById<BatteryView>(R.id.bv_bird_battery).setBatterySize(bubbleSize, 50)
        //设置圆角
        val outer = findViewById<FrameLayout>(R.id.fl_bird_edge_outer)
        val drawable = outer.background as GradientDrawable
        drawable.cornerRadius = (bubbleSize.dpToPx()) / 2f
    }

    /**
     * Centres a bubble of bubbleSize on an element of `size` placed at `margin` by taking half the
     * size difference off the margin, using integer division. With margin 30, bubbleSize 20 and
     * size 10, this gives 25 dp; the result is never below 2 dp, and 1 px is then subtracted.
     */
    fun setTopMargin(margin: Int,size: Int) {
        val layoutParams = layoutParams as FrameLayout.LayoutParams
        layoutParams.topMargin = max(2, margin-(bubbleSize-size)/2).dpToPx() - 1
        requestLayout()
    }

    /**
     * Centres the pointerWidth-wide frame over an element of width `size` that starts `margin` dp
     * from the edge. With margin 25, pointerWidth 40 and size 20, the margin is 25 dp minus 10 dp.
     * The battery container is pushed inward by `size`.
     */
    fun applyEdgeMargin(margin: Int, size: Int) {
        edgeMargin = margin
        if (edge == Edge.LEFT) {
            val layoutParams = layoutParams as FrameLayout.LayoutParams
            layoutParams.leftMargin =
                margin.dpToPx() - (pointerWidth - size).dpToPx() / 2
            findViewById<FrameLayout>(R.id.fl_bird_edge_battery_container).setLeftMargin(size.dpToPx())
        } else {
            val layoutParams = layoutParams as FrameLayout.LayoutParams
            layoutParams.rightMargin =
                margin.dpToPx() - (pointerWidth - size).dpToPx() / 2
            findViewById<FrameLayout>(R.id.fl_bird_edge_battery_container).setRightMargin(size.dpToPx())
        }
        requestLayout()
    }

    /**
     * Returns the value in dp, not px.
     */
    fun getPointerSize(): Int {
        return bubbleSize
    }

    // fl_bird_edge_outer 尺寸动画的更新回调
    private fun onExpandContainerUpdate(animation: ValueAnimator) {
        // The width is written straight into the existing params, so requestLayout is needed for
        // it to show. The battery container appears once the animated fraction passes 0.8.
        val v = animation.animatedValue as Float
        findViewById<FrameLayout>(R.id.fl_bird_edge_outer).layoutParams.width = v.toInt()
        if (animation.animatedFraction > 0.80) {
            if (findViewById<FrameLayout>(R.id.fl_bird_edge_battery_container).visibility != View.VISIBLE) {
                findViewById<FrameLayout>(R.id.fl_bird_edge_battery_container).visibility = View.VISIBLE
            }
        }
        findViewById<FrameLayout>(R.id.fl_bird_edge_outer).requestLayout()
    }

    private fun onCloseContainerUpdate(animation: ValueAnimator) {
        // The battery container is hidden early in the shrink, once the fraction passes 0.2.
        if (animation.animatedFraction > 0.20) {
            if (findViewById<FrameLayout>(R.id.fl_bird_edge_battery_container).visibility == View.VISIBLE) {
                findViewById<FrameLayout>(R.id.fl_bird_edge_battery_container).visibility = View.GONE
            }
        }
        val v = animation.animatedValue as Float
        findViewById<FrameLayout>(R.id.fl_bird_edge_outer).layoutParams.width = v.toInt()
        findViewById<FrameLayout>(R.id.fl_bird_edge_outer).requestLayout()
    }


    /**
     * The height goes from bubbleSize dp to 100 dp, and the width from pointerWidth to the screen
     * width minus twice the current side margin. For example, at density 3 with bubbleSize 20,
     * pointerWidth 40, a 1080 px screen, a 45 px margin and v = 0.5: the height is 240 * 0.5 + 60
     * = 180, and the width is 120 + (990 - 120) * 0.5 = 555.
     */
    private fun onExpandHeadPhoneUpdate(animation: ValueAnimator) {
        val v = animation.animatedValue as Float
        val height = (100 - bubbleSize).dpToPx() * v + bubbleSize.dpToPx()
        val width = DensityUtil.getScreenWidth(context).toFloat()
        val actualPadding =
            if (edge == Edge.LEFT) (layoutParams as FrameLayout.LayoutParams).leftMargin else (layoutParams as FrameLayout.LayoutParams).rightMargin
        val actualWidth = (pointerWidth).dpToPx() + ((width - actualPadding * 2) - ((pointerWidth).dpToPx())) * v
        findViewById<FrameLayout>(R.id.fl_bird_edge_outer).setSize(
            actualWidth.roundToInt(),
            height.roundToInt()
        )

        if (animation.animatedFraction > 0.80) {
            if (findViewById<LinearLayout>(R.id.ll_headphone_edge_container).visibility != View.VISIBLE) {
                findViewById<LinearLayout>(R.id.ll_headphone_edge_container).visibility = View.VISIBLE
            }
        }
    }


    /**
     * Uses the same formulas as the expand path, driven from 1 down to 0, so the shrink retraces
     * the growth exactly.
     */
    private fun onCloseHeadPhoneUpdate(animation: ValueAnimator) {
        val v = animation.animatedValue as Float
        val height = (100 - bubbleSize).dpToPx() * v + bubbleSize.dpToPx()
        val width = DensityUtil.getScreenWidth(context).toFloat()
        val actualPadding =
            if (edge == Edge.LEFT) (layoutParams as FrameLayout.LayoutParams).leftMargin else (layoutParams as FrameLayout.LayoutParams).rightMargin
        val actualWidth = (pointerWidth).dpToPx() + ((width - actualPadding * 2) - ((pointerWidth).dpToPx())) * v
        findViewById<FrameLayout>(R.id.fl_bird_edge_outer).setSize(
            actualWidth.roundToInt(),
            height.roundToInt()
        )

        if (animation.animatedFraction > 0.20) {
            if (findViewById<LinearLayout>(R.id.ll_headphone_edge_container).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.ll_headphone_edge_container).visibility = View.GONE
            }
        }


    }

    /**
     * Replaced on each expandContainer call and invoked once the container collapse ends.
     */
    private var containerCallback: (() -> Unit)? = null

    /**
     * containerContentWidth is used directly as px. The expanded width is the full screen minus
     * both margins, not the half used in init. Setting both ranges makes the close return to the
     * starting width.
     */
    fun expandContainer(containerContentWidth: Int, cb: () -> Unit) {
        val maxWidth = (DensityUtil.getScreenWidth(context) - edgeMargin.dpToPx() * 2).toFloat()
        expandContainerAnim.setFloatValues(containerContentWidth.toFloat(), maxWidth)
        closeContainerAnim.setFloatValues(maxWidth, containerContentWidth.toFloat())
        containerCallback = cb
        expandContainerAnim.start()
    }

    private var headPhoneCallback: (() -> Unit)? = null

    /**
     * The progress is battery / 100, so 40 gives 0.4. The container margin is matched to
     * edgeMargin on the active side. Once the expansion starts, the 1250 ms hold and the collapse
     * follow on their own.
     */
    fun showHeadPhone(battery: Int, deviceName: String, callback: () -> Unit) {
        headPhoneCallback = callback
        findViewById<TextView>(R.id.tv_head_phone_edge_battery).text = battery.toString()
        findViewById<HeadPhoneProgressView>(R.id.hppv_bird_headphone).setProgress(
            battery / 100f,
            100.dpToPx() * 3 / 5
        )
        findViewById<TextView>(R.id.tv_head_phone_name).text =
            "${BirdConfig.headPhoneUser}的$deviceName"
        findViewById<HeadPhoneProgressView>(R.id.hppv_bird_headphone).setSize(
            100.dpToPx() * 3 / 5,
            100.dpToPx() * 3 / 5
        )

        if (edge == Edge.LEFT) {
            findViewById<LinearLayout>(R.id.ll_headphone_edge_container).setLeftMargin(
                edgeMargin.dpToPx()
            )
        } else {
            findViewById<LinearLayout>(R.id.ll_headphone_edge_container).setRightMargin(
                edgeMargin.dpToPx()
            )
        }

        expandHeadPhoneAnim.start()
    }

    /**
     * Only the small battery icon is updated; the headphone battery text is set by showHeadPhone.
     */
    fun setBattery(battery: Int) {
        findViewById<BatteryView>(R.id.bv_bird_battery).setBattery(battery)
    }

}
