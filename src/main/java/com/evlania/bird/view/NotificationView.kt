/*
 * Animates a notification pill that grows into a card and shrinks back. show() stores the sizes,
 * resets the container, icon and text, then runs expandRadius and expandAnim together. expandAnim
 * raises the container height and slides the text right, while expandRadius rounds the corners and
 * enlarges the icon. dismiss() records the current size and runs closeAnim, which shrinks the
 * container to margin.dp() by size and then hides it. The animators are built once in init, and
 * size, margin and textOffset carry over from show() to the listeners and dismiss().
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
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.evlania.bird.R

import kotlin.math.min
import kotlin.math.roundToInt

import unnamed.NotificationInfo
import unnamed.dp
import unnamed.setPositionX
import unnamed.setSize
import unnamed.setViewHeight

class NotificationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    // 收缩动画
    private lateinit var closeAnim: ValueAnimator
    /**
     * Built with placeholder values; show() sets the real height range with setFloatValues before
     * starting it.
     */
    private lateinit var expandAnim: ValueAnimator
    /**
     * Runs 0 to 10 px, added both to half of size for the corner radius and to the icon side.
     */
    private lateinit var expandRadius: ValueAnimator

    /**
     * Collapsed pill height in px from show(), and the base for the corner radius, icon side, text
     * size and expanded height.
     */
    private var size = 0
    private var textMargin = 0
    private var margin = 0

    /**
     * closeAnim subtracts these shifts from startWidth and startHeight, scaled by its 0 to 1
     * value.
     */
    private var widthShift = 0
    private var heightShift = 0
    private var startHeight = 0
    private var startWidth = 0
    /**
     * Extra x distance the text slides during expandAnim; set in show().
     */
    private var textOffset = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.view_center_notitication, this)
        initAnimators()
    }

    fun dismiss(onAnimClose: () -> Unit) {
        findViewById<TextView>(R.id.tv_notify_small_text).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_notify_small_icon).visibility = View.GONE
        // Example: width 600 and margin.dp() 40 give a shift of 560, so the container ends 40
        // wide.
        widthShift = width - margin.dp()
        heightShift = height - size
        // Starts from the computed full expanded height, not the container's measured height.
        startHeight = computeExpandHeight(size).roundToInt()
        startWidth = width

        closeAnim.start()
        // Matches closeAnim's 300 ms but is not tied to it, so it still fires if show() cancels
        // the animation first.
        postDelayed({
            onAnimClose()
        }, 300)
    }


    fun initAnimators() {
        /// 初始动画
        // 第一步: 展开通知容器的高度
        expandAnim = ValueAnimator.ofFloat(0.0f, 0.0f).apply {
            duration = 350
            interpolator = OvershootInterpolator(0.77f)
            addUpdateListener {
                val height = it.animatedValue as Float
                val container = findViewById<FrameLayout>(R.id.fl_notify_container)
                container.setViewHeight(height.roundToInt())
                findViewById<TextView>(R.id.tv_notify_small_text).apply {
                    val animatedFraction = it.animatedFraction
                    // animatedFraction is interpolated, so the overshoot briefly carries the text
                    // past size / 5 + textOffset.
                    setPositionX((size / 5 + textOffset * animatedFraction).roundToInt())
                }
            }
        }
        // 第二步: 让背景圆边半径 扩大形成圆形
        // 第三步: 让里用的 icon 也放大, 更有的形成一个整体
        expandRadius = ValueAnimator.ofFloat(0f, 10f).apply {
            duration = 350
            interpolator = DecelerateInterpolator(1.1f)
            addUpdateListener {
                val radius = it.animatedValue as Float
                (findViewById<FrameLayout>(R.id.fl_notify_container).background as GradientDrawable).apply {
                    // With size 100 the radius starts at 50 (integer half), giving round ends on a
                    // 100 px high pill.
                    cornerRadius = radius + size / 2
                }
                (findViewById<ImageView>(R.id.iv_notify_small_icon).apply {
                    // The icon side grows by up to 10 px from its show() value of size - 10.dp().
                    val area = (size - 10.dp() + radius).roundToInt()
                    setSize(area, area)
                })
            }
        }

        // 关闭动画
        closeAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300
            interpolator = AccelerateInterpolator(1.1f)
            addUpdateListener {
                val delta = it.animatedValue as Float
                findViewById<FrameLayout>(R.id.fl_notify_container).setSize(
                    (startWidth - widthShift * delta).roundToInt(),
                    (startHeight - heightShift * delta).roundToInt()
                )
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // show() makes the container visible again.
                    findViewById<FrameLayout>(R.id.fl_notify_container).visibility = View.GONE
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
    }

    fun show(x: Int, width: Int, size: Int, margin: Int, textMargin: Int, p: NotificationInfo? = null) {
        setPositionX(x)

        // Cancelling closeAnim also runs its onAnimationEnd, which hides the container, so these
        // calls must come before the visibility is reset below.
        closeAnim.cancel()
        expandAnim.cancel()
        expandRadius.cancel()

        this.size = size
        this.textMargin = textMargin
        this.margin = margin

        findViewById<FrameLayout>(R.id.fl_notify_container).visibility = View.VISIBLE

        findViewById<TextView>(R.id.tv_notify_small_text).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_notify_small_icon).visibility = View.VISIBLE
        (findViewById<FrameLayout>(R.id.fl_notify_container)).setSize(width, size)
        (findViewById<ImageView>(R.id.iv_notify_small_icon)).setSize(size - 10.dp(), size - 10.dp())

        findViewById<TextView>(R.id.tv_notify_small_text).apply {
            // Example: size 96 gives 40 px text.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 2.4f)
            setPositionX(size / 5)
            // Example: size 100 and textMargin.dp() 20 give 100 - 10 - 20 = 70, so the text ends
            // at x 90.
            textOffset = this@NotificationView.size - textMargin.dp() / 2 - size / 5
        }
        findViewById<TextView>(R.id.tv_notify_small_text).maxLines = 100

        // With a null p, the previous icon and text stay.
        if (p != null) {
            findViewById<ImageView>(R.id.iv_notify_small_icon).setImageDrawable(p.icon)
            findViewById<TextView>(R.id.tv_notify_small_text).text = if (!p.title.isNullOrEmpty()) {
                "[${p.title}]:${p.content}"
            } else {
                "${p.content}"
            }
        }


        // The start value is the container's last laid-out height, which may not yet reflect the
        // setSize above.
        expandAnim.setFloatValues(findViewById<FrameLayout>(R.id.fl_notify_container).height.toFloat(), computeExpandHeight(size))
        expandRadius.start()
        expandAnim.start()
    }

    // 展开后的高度, 不超过 200dp 减去当前位置和 10dp
    fun computeExpandHeight(size: Int): Float {
        // Example: size 50 gives 411.5; this applies while 200.dp() - y - 10.dp() is larger,
        // otherwise that limit wins.
        return min(size * 8.23f, 200.dp() - y - 10.dp())
    }
}
