/*
 * Shows a notification as a bird view. showNotification fills an icon and a one-line
 * "[title]:content" text, then grows the bird from an egg. showExpandedNotification allows up to
 * 20 lines and calls startFlyMore to widen the bird to nearly the full parent.
 * refreshContentLayout sizes the text and a circular icon background from birdHeight. While
 * flying, onFlyProgress moves the text by deltas that onFlyMoreStart computes and rescales the
 * background to follow the corner radius. The child fades in near the end of growth and is hidden
 * early in closing.
 */
package com.evlania.bird.view.bird

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evlania.bird.R
import com.evlania.bird.util.BirdSpec
import com.evlania.bird.view.base.BaseBirdView
import unnamed.Alignment
import unnamed.NotifyInfo
import unnamed.ScreenUtils
import unnamed.dpToPx
import unnamed.setLayoutGravity
import unnamed.setMarginLeft
import unnamed.setMarginRight
import unnamed.setMarginTop
import unnamed.setSize
import kotlin.math.roundToInt

class NotificationBirdView(context: Context, attrs: AttributeSet?) :
    BaseBirdView(context, attrs) {

    init {
        attachBirdChild(LayoutInflater.from(context).inflate(R.layout.view_notification_bird_child, null))
        // Runs at construction, so the text and icon background are sized from birdHeight before
        // any notification arrives.
        refreshContentLayout()
    }

    /**
     * Left alignment offsets the text past the pointer width, the others by one bird height, both
     * plus 10dp.
     */
    private val textLeftMargin: Float
        get() {
            return when (birdPosition) {
                Alignment.Left -> {
                    (BirdSpec.pointerSizeWidth.dpToPx() + 10.dpToPx()).toFloat()
                }

                Alignment.Center -> {
                    birdHeight + 10.dpToPx()
                }

                Alignment.Right -> {
                    birdHeight + 10.dpToPx()
                }
            }
        }

    private val textTopMargin: Float
        get() {
            // E.g. a 50px bird puts the text 10px from the top.
            return birdHeight / 5f
        }

    /**
     * Zero until onFlyMoreStart; onFlyProgress adds delta * progress to the base margins.
     */
    private var textTopDelta: Float = 0f
    private var textLeftDelta: Float = 0f

    private fun setNotificationData(info: NotifyInfo) {
        // Falls back to the bundled bird icon when the notification carries no app drawable.
        val appIcon = info.appDrawable ?: resources.getDrawable(R.drawable.icon_bird_notify)
        // 设置标题和内容
        val iconView = birdChild?.findViewById<ImageView>(R.id.iv_notify_icon)
        iconView?.apply {
            setImageDrawable(appIcon)
        }
        val textView = birdChild?.findViewById<TextView>(R.id.tv_notify_content)
        textView?.run {
            // Title in brackets, then a colon and the content, all in one TextView.
            text = "[${info.title}]:${info.content}"
        }
    }

    override val birdBackgroundId: Int
        get() = R.drawable.shape_bird_notification_bg

    override fun onFlyProgress(progress: Float, radius: Float) {
        // 内容文本位置
        findViewById<TextView>(R.id.tv_notify_content).apply {
            // With a 50px bird the top margin moves from 10px at progress 0 to 50px at progress 1,
            // once onFlyMoreStart has set the delta to 40px.
            setMarginTop((textTopMargin + textTopDelta * progress).roundToInt())
            setMarginLeft((textLeftMargin + textLeftDelta * progress).roundToInt())
        }
        // A square 2(radius - 4dp) wide, its corners rounded by radius - 4dp, draws a circle 4dp
        // inside the bird's corner radius.
        val containerRadius = radius - 4.dpToPx()
        val backgroundDrawable =
            findViewById<FrameLayout>(R.id.fl_notify_container_bg).background as GradientDrawable
        backgroundDrawable.cornerRadius = containerRadius
        findViewById<FrameLayout>(R.id.fl_notify_container_bg).apply {
            // 动态调整宽高
            setSize((containerRadius * 2).roundToInt(), (containerRadius * 2).roundToInt())
        }
        // 图标透明度
        findViewById<ImageView>(R.id.iv_notify_icon).apply {
            // Dims the icon while flying; refreshContentLayout restores it to 1.
            alpha = 0.1f
        }
    }

    override fun onGrowProgress(progress: Float) {
        // 开始缓慢显示子View
        if (progress > 0.7f) {
            if (birdChild?.visibility != View.VISIBLE) {
                birdChild?.visibility = View.VISIBLE
            }
            // Same fade as growth elsewhere: 0.1 at progress 0.7, 1 at progress 1.
            birdChild?.alpha =
                1 - (1 - progress.coerceAtMost(1f)) * 3f
        }
    }

    override fun onFlyStart() {
        birdChild?.alpha = 1f
    }

    override fun onFlyPrepare() {
        // 预处理移动
        // 对齐方式
        when (birdPosition) {
            // Left puts the icon background on the right and clears the child's right margin;
            // Center clears both margins and Right clears the left one, both with the background
            // on the left.
            Alignment.Left -> {
                // 显示在左侧部分
                findViewById<FrameLayout>(R.id.fl_notify_container_bg).apply {
                    setLayoutGravity(Gravity.RIGHT)
                }
                birdChild?.setMarginRight(0)
            }

            Alignment.Center -> {
                findViewById<FrameLayout>(R.id.fl_notify_container_bg).apply {
                    setLayoutGravity(Gravity.LEFT)
                }
                birdChild?.setMarginLeft(0)
                birdChild?.setMarginRight(0)
            }

            Alignment.Right -> {
                findViewById<FrameLayout>(R.id.fl_notify_container_bg).apply {
                    setLayoutGravity(Gravity.LEFT)
                }
                birdChild?.setMarginLeft(0)
            }
        }

        // Hidden so onGrowProgress can fade it in again after progress 0.7.
        birdChild?.visibility = View.GONE
    }

    fun refreshContentLayout() {
        birdChild?.findViewById<TextView>(R.id.tv_notify_content)
            ?.apply {
                // Text height is birdHeight / 2.4, e.g. 20px for a 48px bird.
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    birdHeight / 2.4f
                )
                setMarginLeft(textLeftMargin.roundToInt())
                setMarginTop(textTopMargin.roundToInt())
            }
        findViewById<ImageView>(R.id.iv_notify_icon).apply {
            alpha = 1f
        }

        birdChild?.run {
            findViewById<View>(R.id.fl_notify_container_bg)?.apply {
                // Corners of half the side turn the square into a circle; a 48px bird with 8dp =
                // 24px gives a 24px square with 12px corners.
                val cornerSize = (birdHeight - 8.dpToPx()) / 2f
                (background as GradientDrawable).cornerRadius = cornerSize
                setSize(
                    (birdHeight - 8.dpToPx()).roundToInt(),
                    (birdHeight - 8.dpToPx()).roundToInt()
                )
            }
        }
    }

    fun showNotification(bean: NotifyInfo) {
        // Restores the collapsed text size, margins, icon opacity and background size that an
        // earlier flight may have changed.
        refreshContentLayout()
        birdChild?.findViewById<TextView>(R.id.tv_notify_content)?.maxLines = 1
        setNotificationData(bean)
        // Keeps the child invisible until growth passes 0.7.
        birdChild?.visibility = View.GONE
        showEgg(BirdSpec.pointerPosition)
    }

    fun showExpandedNotification(bean: NotifyInfo) {
        // Unlike showNotification, this does not call refreshContentLayout before startFlyMore.
        birdChild?.findViewById<TextView>(R.id.tv_notify_content)?.maxLines = 20
        setNotificationData(bean)
        startFlyMore()
    }

    override val flyLeft: Float
        get() {
            return when (birdPosition) {
                Alignment.Left -> {
                    // Left and Right both start pointerEdgeMargin in from the left edge; flyRight
                    // uses the same inset from the right edge.
                    BirdSpec.pointerEdgeMargin.dpToPx().toFloat()
                }

                // Center spans batteryWidth around the screen middle; e.g. a 1080px screen and a
                // 400px batteryWidth give 340 to 740px, matching flyRight.
                Alignment.Center -> {
                    (ScreenUtils.getScreenWidth() - batteryWidth) / 2
                }

                Alignment.Right -> {
                    BirdSpec.pointerEdgeMargin.dpToPx().toFloat()
                }
            }
        }

    /**
     * 靠右
     */
    override val flyRight: Float
        get() {
            return when (birdPosition) {
                Alignment.Left -> {
                    ScreenUtils.getScreenWidth() - BirdSpec.pointerEdgeMargin.dpToPx().toFloat()
                }

                Alignment.Center -> {
                    (ScreenUtils.getScreenWidth() + batteryWidth) / 2
                }

                Alignment.Right -> {
                    ScreenUtils.getScreenWidth() - BirdSpec.pointerEdgeMargin.dpToPx().toFloat()
                }
            }
        }

    /**
     * Ordinary flight keeps the bird's current bottom, so the bird only widens.
     */
    override val flyBottom: Float
        get() = birdBottom


    /**
     * Expanded flight spans the screen with a 4dp inset on each side.
     */
    override val flyMoreLeft: Float
        get() = 4.dpToPx().toFloat()

    override val flyMoreRight: Float
        get() = ScreenUtils.getScreenWidth() - 4.dpToPx().toFloat()

    override val flyMoreBottom: Float
        get() {
            // Expanded bottom sits 10dp above the R.dimen.bird_parent_height dimension.
            return resources.getDimension(R.dimen.bird_parent_height) - 10.dpToPx().toFloat()
        }

    override fun onFlyMoreStart() {
        // 做一些位置动画调整
        textTopDelta = birdHeight - textTopMargin
        textLeftDelta = 4.dpToPx() - textLeftMargin
    }

    override fun onFlyMoreEnd(radius: Float) {
    }

    override fun showEgg(pointerPosition: Int) {
        // Only from the Egg state does the bird reset and grow; from any other state
        // startFlyAfterGrow runs instead.
        if (animState == AnimState.Egg) {
            super.showEgg(pointerPosition)
            startGrow(birdLeft, birdTop, birdRight, birdBottom)
        } else {
            startFlyAfterGrow()
        }
    }

    override fun onCloseProgress(progress: Float) {
        // 开始缓慢隐藏子View
        if (progress > 0.3f) {
            // Before this, alpha falls as 1 - 3 * progress and reaches 0.1 at progress 0.3; past
            // that point the child is hidden.
            if (birdChild?.visibility == View.VISIBLE) {
                birdChild?.visibility = View.GONE
            }
        } else {
            birdChild?.alpha =
                1 - progress.coerceAtMost(1f) * 3f
        }
    }
}
