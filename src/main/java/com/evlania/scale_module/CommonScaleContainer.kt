/*
 * A FrameLayout that shrinks and darkens while pressed and restores both on release, and it clicks
 * only when the finger lifts inside its bounds. When built from XML, init reads a background color
 * and corner radius, installs a RoundRectDrawable background and records the color in
 * containerColor. On ACTION_DOWN, onTouchEvent starts the scale animation and startPressAnimation.
 * On ACTION_UP or ACTION_CANCEL, the scale returns to 1 and reverseColorAnimation plays the shared
 * colorAnimator backwards toward the pressed-from color. Color changes repaint the view only while
 * its background is a RoundRectDrawable.
 */
package com.evlania.scale_module

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import com.evlania.bird.R
import kotlin.math.roundToInt
import unnamed.RoundRectDrawable

// 界面元素点击不同状态的容器视图
class CommonScaleContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Base color that startPressAnimation darkens from. setContainerColor updates it together with
     * the background paint.
     */
    @JvmField
    var containerColor = 0      // 背景颜色

    /**
     * Scale applied to both axes on ACTION_DOWN. For example, 0.98 turns a 100px wide view into a
     * 98px one around its pivot.
     */
    @JvmField
    var pressedScale = 0.98f    // 压缩尺寸

    @JvmField
    var animDuration = 120L

    /**
     * One animator is reused by every press, so reverse on release plays back the values set by
     * the most recent press.
     */
    @JvmField
    var colorAnimator: ValueAnimator = ValueAnimator.ofInt()

    init {
        if (attrs != null) {
            val defAttrs = context.obtainStyledAttributes(attrs, R.styleable.CommonScaleContainer)
            val bgColor = defAttrs.getColor(
                R.styleable.CommonScaleContainer_container_bg,
                Color.WHITE
            )
            val radius = defAttrs.getDimension(
                R.styleable.CommonScaleContainer_container_radius,
                0f
            )
            val roundRectDrawable = RoundRectDrawable(ColorStateList.valueOf(bgColor), radius)
            background = roundRectDrawable
            roundRectDrawable.setRadius(radius)
            // Records the color as the press animation's base, and posts the repaint to the view's
            // message queue.
            setContainerColor(bgColor)
            defAttrs.recycle()
        }
        // Cuts child drawing to the outline the view reports, which by default comes from its
        // background.
        clipToOutline = true
    }

    fun releaseScale() {
        animate().scaleX(1f).scaleY(1f).setDuration(animDuration).start()
        reverseColorAnimation()
    }

    fun releaseAndClick() {
        animate().scaleX(1f).scaleY(1f).setDuration(animDuration).start()
        reverseColorAnimation()
        performClick()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                animate()
                    .scaleX(pressedScale)
                    .scaleY(pressedScale)
                    .setDuration(animDuration)//设置时长
                    .start()//开始动画
                startPressAnimation()
            }

            MotionEvent.ACTION_UP -> {
                // A release counts as a click only within [0, width] x [0, height] in view
                // coordinates. Lifting at x = -3 just restores scale and color.
                if (isInside(event.x, event.y)) {
                    releaseAndClick()
                } else {
                    releaseScale()
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                releaseScale()
                // The cancel is reported as not consumed, after the scale and color are already
                // being restored.
                return false
            }
        }
        // Consuming ACTION_DOWN and the other actions keeps the rest of the gesture coming to this
        // view.
        return true
    }

    fun setContainerColor(@ColorInt color: Int) {
        containerColor = color
        post {
            (background as? RoundRectDrawable)?.setColor(
                ColorStateList.valueOf(
                    color
                )
            )
        }
    }

    fun isInside(x: Float, y: Float):Boolean {
        return x <= this.width && x >= 0 && y >= 0 && y <= this.height
    }
    fun startPressAnimation() {
        val startColor = containerColor
        // Every channel, alpha included, is scaled by dimChannel. Opaque white (255, 255, 255,
        // 255) becomes (245, 245, 245, 245), so the pressed color is also slightly translucent.
        val endColor = Color.argb(
            dimChannel(Color.alpha(startColor)),
            dimChannel(Color.red(startColor)),
            dimChannel(Color.green(startColor)),
            dimChannel(Color.blue(startColor))
        )
        colorAnimator.setIntValues(startColor, endColor)
        colorAnimator.setDuration(animDuration)
        colorAnimator.setEvaluator(ArgbEvaluator())
        // The animator is shared by every press, so the previous press's listener goes first.
        colorAnimator.removeAllUpdateListeners()
        colorAnimator.addUpdateListener { animation ->
            val animatedColor = animation.animatedValue as Int
            // A container built in code has no rounded background to paint.
            (background as? RoundRectDrawable)?.setColor(
                ColorStateList.valueOf(
                    animatedColor
                )
            )
        }
        colorAnimator.start()
    }

    /**
     * Rounds value × 24/25 to the nearest int. For example, 200 gives 192, and 255 gives 244.8,
     * which rounds to 245.
     */
    fun dimChannel(value: Int): Int =
        (value * 24f / 25f).roundToInt()

    fun reverseColorAnimation() {
        // Runs the last configured animation backward, from the dimmed color toward the color
        // captured when the press began.
        colorAnimator.reverse()
    }
}
