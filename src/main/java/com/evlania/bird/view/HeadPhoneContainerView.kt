/*
 * Inflates a headphone banner layout and animates its container from a start width out to an end
 * width and back, like a pill that grows and shrinks. Callers pass the sizes, battery level, name
 * and an optional close callback to showHeadPhone, which sizes the children from the end width,
 * loads both animators with matching float ranges and starts the expansion. When the expansion
 * ends, a CloseAnimRunnable is posted for 1300 ms later. That runnable reloads the close range
 * from the stored widths and runs the shrink. When the shrink ends, the callback runs and the
 * container is hidden.
 */
package com.evlania.bird.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout

import com.evlania.bird.R
import com.evlania.bird.app.BirdConfig
import kotlinx.android.synthetic.main.view_head_phone.view.*

import kotlin.math.roundToInt
import unnamed.setBottomMargin
import unnamed.setMarginLeft
import unnamed.setMarginRight
import unnamed.setSize

class HeadPhoneContainerView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : FrameLayout(context, attributeSet) {
    /**
     * The layout has to be inflated before initAnimators, since the listeners set up there reach
     * the inflated children by their synthetic ids.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_head_phone, this)
        initAnimators()
    }

    private var deviceType = 0

    private var startWidth = 0.0f

    private var endWidth = 0.0f

    private var height = 0.0f

    private fun initAnimators() {
        // The 0 to 0 range is only a placeholder; showHeadPhone calls setFloatValues before every
        // start.
        expandAnimator = ValueAnimator.ofFloat(0.0f, 0.0f).apply {
            duration = 450
            // With the overshoot interpolator, the width briefly passes endWidth and then settles
            // back on it.
            interpolator = OvershootInterpolator(1.13f)
            addUpdateListener { updateAnimator ->
                val f = updateAnimator.animatedValue as Float
                // Height is always width / 4.5 with a corner radius of half that, so the pill
                // keeps its shape at every frame. For example, a width of 450 gives a height of
                // 100 and a radius of 50.
                val cornerSize = f / 4.5f
                (fl_head_phone_container.background as GradientDrawable).cornerRadius =
                    cornerSize / 2.toFloat()
                fl_head_phone_container.layoutParams.width = f.toInt()
                fl_head_phone_container.layoutParams.height = cornerSize.toInt()
                fl_head_phone_container.requestLayout()
                // The inner content appears only in the last fifth of the expansion, when the
                // container is almost at full size.
                if(ll_headphone_inner_container.visibility != visibility&&updateAnimator.animatedFraction>0.8){
                    ll_headphone_inner_container.visibility = VISIBLE
                }
            }
            addListener(object :Animator.AnimatorListener{
                override fun onAnimationRepeat(animator: Animator) {

                }

                override fun onAnimationEnd(animator: Animator) {

                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                     fl_head_phone_container.visibility = VISIBLE
                }

            })
            addListener(object :Animator.AnimatorListener{
                override fun onAnimationRepeat(animator: Animator) {

                }

                override fun onAnimationEnd(animator: Animator) {
                    // The view itself posts the shrink, so it runs on the UI thread 1300 ms after
                    // the expansion settles.
                    postDelayed(CloseAnimRunnable(this@HeadPhoneContainerView),1300)
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {

                }
            })
        }

        closeAnimator = ValueAnimator.ofFloat(0.0f, 0.0f).apply {
            duration = 400
            interpolator = AccelerateInterpolator()
            addUpdateListener {
                val f = it.animatedValue as Float
                val cornerSize = f / 4.5f
                (fl_head_phone_container.background as GradientDrawable).cornerRadius =
                    cornerSize / 2.toFloat()
                fl_head_phone_container.layoutParams.width = f.toInt()
                fl_head_phone_container.layoutParams.height = cornerSize.toInt()
                fl_head_phone_container.requestLayout()
                // The inner content is removed early, after 10% of the shrink, so it doesn't
                // overflow the narrowing pill.
                if(ll_headphone_inner_container.visibility == visibility&&it.animatedFraction>0.1) {
                    ll_headphone_inner_container.visibility = View.GONE
                }
            }
            addListener(object : Animator.AnimatorListener{
                override fun onAnimationRepeat(animator: Animator) {

                }

                override fun onAnimationEnd(animator: Animator) {
                    closeCallback?.invoke()

                    // Becoming invisible after the callback leaves the container ready for the
                    // next onAnimationStart, which makes it visible again.
                    fl_head_phone_container.visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationStart(animator: Animator) {

                }

            })
        }
    }

    /**
     * Sets an exact size with fully rounded ends; the animators don't use this and instead derive
     * height from width.
     */
    fun setContainerSize(width: Float, height: Float) {
        fl_head_phone_container.layoutParams.width = width.roundToInt()
        fl_head_phone_container.layoutParams.height = height.roundToInt()
        (fl_head_phone_container.background as GradientDrawable).cornerRadius = height / 2.0f
        fl_head_phone_container.requestLayout()
    }

    private lateinit var expandAnimator: ValueAnimator

    private lateinit var closeAnimator: ValueAnimator

    private var closeCallback: (() -> Unit)? = null

    /**
     * Holds the view so the delayed close can read its stored widths at the moment it fires,
     * rather than when it was posted.
     */
    class CloseAnimRunnable(private val view: HeadPhoneContainerView) : Runnable {
        override fun run() {
            view.closeAnimator.setFloatValues(
                view.endWidth.toFloat(),
                view.startWidth.toFloat()
            )
            view.closeAnimator.start()
        }
    }

    fun showHeadPhone(
        devType: Int,
        startWidth: Float,
        startHeight: Float,
        endWidth: Float,
        battery: Int,
        name: String?,
        closeCallback: (() -> Unit)?
    ) {
        deviceType = devType
        this.startWidth = startWidth
        this.endWidth = endWidth
        this.closeCallback = closeCallback
        this.height = startHeight
        // Only the first frame uses startHeight; after that, the update listener sets height to
        // width / 4.5.
        setContainerSize(startWidth, startHeight)
        // Every child size is scaled from the final pill height. With endWidth 450: cornerSize is
        // 100, the icon is 50 px with a 25 px right margin, and the name box is 250 px wide. Text
        // sizes are about 18 px for the connect label, 22 px for the name and 20 px for the
        // battery.
        val cornerSize = endWidth / 4.5f
        val imgSize = (cornerSize / 2.0f).toInt()
        setBottomMargin(devType)
        iv_head_phone_icon.setSize(imgSize, imgSize)
        iv_head_phone_icon.setMarginRight(imgSize / 2)

        tv_head_phone_name.setWidth((endWidth * 5 / 9).toInt())

        tv_head_phone_connect.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            (cornerSize / 5.5f)
        )
        tv_head_phone_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, (cornerSize / 4.5f))
        // A battery radius of 0.6 × the pill height (60 px for endWidth 450) is used both for the
        // progress view size and for its drawing.
        val batteryRadius = (3 * cornerSize / 5).toInt()
        hppv_bird_headphone.setSize(batteryRadius, batteryRadius)
        tv_head_phone_battery.setTextSize(TypedValue.COMPLEX_UNIT_PX, (cornerSize / 4.9f))
        tv_head_phone_battery.text = battery.toString()
        // The battery percent is mapped to 0..1, so 75 becomes 0.75.
        hppv_bird_headphone.setProgress(battery / 100.0f,batteryRadius)
        fl_headphone_battery_container.setMarginLeft((cornerSize / 5).toInt())
        // A null name falls back to a fixed default label after the configured user prefix.
        val noName =BirdConfig.headPhoneUser+"的"+(name ?: "耳机")
        tv_head_phone_name.text = noName
        expandAnimator.setFloatValues(startWidth.toFloat(), endWidth.toFloat())
        closeAnimator.setFloatValues(
            endWidth.toFloat(),
            startWidth.toFloat()
        )
        // Both ranges have to be set before start. Calling this again while an animation is
        // running restarts the expansion with the new values.
        expandAnimator.start()
    }
}
