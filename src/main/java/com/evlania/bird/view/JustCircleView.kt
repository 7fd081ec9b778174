/*
 * Draws a rounded pointer shape that expands from pointerWidth × minSize dp into a larger pill and
 * shrinks back, animating its own layout params. The expansion grows both dimensions by
 * (containerSize − minSize) dp, and the close reverses it. The state field guards against a second
 * expansion and is cleared only once a close finishes. The setters change sizes and margins, and
 * setCircleTopMargin also derives containerSize. Call setEdgeGravity before setCircleEdgeMargin,
 * because the edge decides which side gets the margin.
 */
package com.evlania.bird.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

import com.evlania.bird.R
import com.evlania.bird.util.DensityUtil

import kotlin.math.max
import unnamed.dpToPx
import unnamed.setMarginLeft
import unnamed.setMarginRight
import unnamed.setMarginTop
import unnamed.setWidth

class JustCircleView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleRes: Int = 0
) : View(context, attributeSet, defStyleRes) {

    enum class CircleState {
        None, Circle
    }


    /**
     * Set to Circle as soon as an expansion starts and back to None only at the end of a close, so
     * isActive stays true all through the close animation.
     */
    private var state = CircleState.None

    //展开的动画
    private lateinit var expandAnimator: ValueAnimator

    //展开动画结束的回调
    private var expandCallback: ((Int) -> Unit)? = null

    //关闭的动画
    private lateinit var closeAnimator: ValueAnimator

    //关闭动画结束的回调
    private var closeCallback: (() -> Unit)? = null

    //是否激活
    val isActive: Boolean
        get() = state != CircleState.None

    private var edge = BirdEdgeView.Edge.LEFT

    private var minSize = 20

    private var pointerWidth = 25

    var containerSize = 37
        private set

    private var edgeMargin: Int = 25

    init {
        setBackgroundResource(R.drawable.shape_just_circle)
        updateLayout()
        initAnimators()
    }

    fun setEdgeGravity(edge:BirdEdgeView.Edge){
        this.edge = edge
    }

    /**
     * With no params yet, it creates a minSize square; otherwise the width becomes pointerWidth
     * and the height minSize. Either way the corners are rounded to half of minSize.
     */
    private fun updateLayout() {
        if (layoutParams == null) {
            layoutParams = FrameLayout.LayoutParams(
                minSize.dpToPx(), minSize.dpToPx()
            )
        } else {
            (layoutParams as FrameLayout.LayoutParams).apply {
                width = pointerWidth.dpToPx()
                height = minSize.dpToPx()
            }
        }

        (background as GradientDrawable).cornerRadius =
            (minSize.dpToPx() / 2.toFloat())
        requestLayout()
    }

    fun startExpand(e: ((Int) -> Unit)?) {
        // Ignores the call while expanded or closing; an expansion can only start after a close
        // has finished.
        if (isActive) return
        expandCallback = e
        state = CircleState.Circle
        expandAnimator.start()
    }

    /**
     * Has no state guard, so it can run even when nothing is expanded.
     */
    fun startClose(f: (() -> Unit)?) {
        this.visibility = View.VISIBLE
        closeCallback = f
        closeAnimator.start()
    }

    private fun initAnimators() {
        expandAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 150
            interpolator = AccelerateInterpolator()
            addUpdateListener {
                // The growth is the same in both dimensions. With minSize 20, pointerWidth 25 and
                // containerSize 40, the final frame is (25 + 20) × (20 + 20) = 45 × 40 dp.
                val f = it.animatedValue as Float * (containerSize - minSize).dpToPx()
                val adjustHeight = f + minSize.dpToPx()
                val adjustWidth = f + pointerWidth.dpToPx()
                layoutParams.width = adjustWidth.toInt()
                layoutParams.height = adjustHeight.toInt()
                (background as GradientDrawable).cornerRadius =
                    (adjustWidth / 2).toFloat()
                requestLayout()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }
                override fun onAnimationEnd(animator: Animator) {
                    if (state == CircleState.Circle) {
                        // The width set in the final frame, which layout may not have reached yet.
                        expandCallback?.invoke(layoutParams.width)
                    }
                }
                override fun onAnimationCancel(animator: Animator) {

                }
                override fun onAnimationStart(animator: Animator) {

                }

            })
        }
        closeAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 150
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                val f = it.animatedValue as Float * (containerSize - minSize).dpToPx()
                val adjustHeight = f + minSize.dpToPx()
                val adjustWidth = f + pointerWidth.dpToPx()
                layoutParams.width = adjustWidth.toInt()
                layoutParams.height = adjustHeight.toInt()
                (background as GradientDrawable).cornerRadius =
                    (adjustWidth / 2).toFloat()
                requestLayout()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }
                override fun onAnimationEnd(animator: Animator) {
                    // The state is reset before the callback runs, so the callback can call
                    // startExpand right away.
                    state = CircleState.None
                    closeCallback?.invoke()
                }
                override fun onAnimationCancel(animator: Animator) {
                }
                override fun onAnimationStart(animator: Animator) {

                }

            })
        }

    }

    fun setCircleEdgeMargin(i: Int) {
        edgeMargin = i
        // Places the pointer centre i dp from the screen centre. For example, on a 1080 px screen
        // at density 3 with pointerWidth 25, i = 25 gives about 540 − 75 − 37 = 428 px.
        val floatMargin =
            (DensityUtil.getScreenWidth(context) / 2 - i.dpToPx() - pointerWidth.dpToPx() / 2).toInt()
        if (edge == BirdEdgeView.Edge.LEFT) {
            setMarginLeft(floatMargin)
        } else {
            setMarginRight(floatMargin)
        }
    }

    fun setCircleTopMargin(i: Int) {
        // Grows 2 dp per unit above 2 and is floored at 40. For example, i = 5 gives 26, which is
        // raised to 40, and i = 15 gives 46.
        containerSize = minSize + (i-2) * 2
        containerSize = max(40, containerSize)
        // The 200 dp value is treated as a parent height, centering the circle vertically and then
        // lifting it by i dp.
        setMarginTop((200.dpToPx() / 2) - (minSize.dpToPx() / 2) - i.dpToPx())
        updateLayout()
    }

    fun setPointerWidth(i: Int) {
        pointerWidth = i
        // Only the width changes immediately; the corner radius is updated on the next
        // updateLayout or animation frame.
        setWidth(i.dpToPx())
    }

    fun setSize(i: Int) {
        minSize = i
        updateLayout()
    }

    /**
     * Given in dp and equal to the expanded width, for example 25 + (40 − 20) = 45.
     */
    val containerWidth: Int
        get() = pointerWidth + (containerSize-minSize)
}
