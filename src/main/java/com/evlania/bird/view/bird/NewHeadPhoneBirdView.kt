/*
 * Shows a headset battery popup. showBattery stores the level and device name, hides the child
 * layout and grows the bird from an egg. It then closes the bird on its own after a delay.
 * onFlyPrepare reads the stored values to size and fill a circular progress ring, a percentage
 * text, an owner name and a connection text, all derived from the fly geometry. The grow and close
 * callbacks fade the child in and out. The fly area is horizontally symmetric, inset by birdTop
 * from each screen edge, and its height is clamped between two and three bird heights.
 */
package com.evlania.bird.view.bird

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.evlania.bird.R
import com.evlania.bird.util.BirdSpec
import com.evlania.bird.view.HeadPhoneProgressView
import com.evlania.bird.view.base.BaseBirdView
import kotlin.math.min
import kotlin.math.roundToInt
import unnamed.Alignment
import unnamed.ScreenUtils
import unnamed.dpToPx
import unnamed.dpToPxFloat
import unnamed.setMarginLeft
import unnamed.setMarginRight
import unnamed.setSize

class NewHeadPhoneBirdView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : BaseBirdView(context, attrs) {

    /**
     * Percentage shown by the ring and the text; 100 fills the ring, since onFlyPrepare passes
     * batteryLevel / 100f.
     */
    private var batteryLevel = 0

    /**
     * Default label until showBattery supplies a device name.
     */
    private var deviceName = resources.getString(R.string.headset)

    init {
        // The child is inflated without a parent and handed to attachBirdChild; every birdChild
        // lookup below depends on it.
        attachBirdChild(LayoutInflater.from(context).inflate(R.layout.view_new_headphone_child, null))
    }

    override fun onGrowProgress(progress: Float) {
        // 开始缓慢显示子View
        if (progress > 0.7f) {
            if (birdChild?.visibility != View.VISIBLE) {
                birdChild?.visibility = View.VISIBLE
            }
            // Alpha rises from 0.1 at progress 0.7 to 1 at progress 1; e.g. progress 0.8 gives 1 -
            // 0.2 * 3 = 0.4.
            birdChild?.alpha =
                1 - (1 - progress.coerceAtMost(1f)) * 3f
        }
    }

    override val birdBackgroundId: Int
        get() = R.drawable.shape_bird_head_phone_bg


    override fun onFlyStart() {
        // Full opacity for the flight, wherever the growth fade stopped.
        birdChild?.alpha = 1f
    }

    override fun onFlyPrepare() {
        // 精度像素转换
        val pointerWidth = BirdSpec.pointerSizeWidth.dpToPx()
        // 指针到边缘距离
        val pointerEdgeMargin = BirdSpec.pointerEdgeMargin.dpToPx()
        val pointerTopMargin = BirdSpec.pointerTopMargin.dpToPx()

        when (birdPosition) {
            Alignment.Left -> {
                // 显示在左侧部分
                // 从最左边距离加上指针宽度，扣除掉顶部差距
                val left =
                    pointerEdgeMargin - pointerTopMargin + pointerWidth
                birdChild?.setMarginLeft(left)
                birdChild?.setMarginRight(8.dpToPx())
            }

            Alignment.Center -> {
                // 居中那样需要额外补齐左侧外边距
                birdChild?.setMarginLeft(20.dpToPx())
                birdChild?.setMarginRight(8.dpToPx())
            }

            Alignment.Right -> {
                // Mirrors the Left case: the right margin uses the same edge margin + pointer
                // width - top margin sum, and the left gets the fixed 20dp that Center uses.
                birdChild?.setMarginLeft(20.dpToPx())
                // 计算出右侧差值
                val right =
                    pointerEdgeMargin + pointerWidth - pointerTopMargin
                birdChild?.setMarginRight(right)

            }
        }

        // Hidden here so it only reappears through onGrowProgress once progress passes 0.7.
        birdChild?.visibility = View.GONE
        // 耳机电量进度
        val phoneProgressSize = (flyCompleteHeight - 8.dpToPx() * 2).roundToInt()
        // The ring is square, the fly height minus 8dp at top and bottom; e.g. a 120px fly height
        // with 8dp = 24px gives 72px.
        birdChild?.findViewById<HeadPhoneProgressView>(R.id.hppv_new_headphone_progress)
            ?.apply {
                setProgress(
                    batteryLevel / 100f,
                    phoneProgressSize
                )
                setSize(phoneProgressSize, phoneProgressSize)
            }

        // 展示电量信息
        birdChild?.findViewById<TextView>(R.id.tv_new_head_phone_battery)
            ?.apply {
                // Digits are a third of the ring size, 24px for the 72px ring above.
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    phoneProgressSize / 3f
                )
                text = batteryLevel.toString()
            }
        // Text size is the smaller of fly height / 4.2 and bird height * 2.2 / 4.2; e.g. fly
        // height 84px gives 20px and bird height 30px gives about 15.7px, so 15.7px is used.
        val maxTotalHeight = (flyCompleteHeight) / 4.2f
        val buttonSize = (birdHeight * 2.2 / 4.2f).toFloat()
        // 简单的比例限制最大值
        val contentTextSize = min((maxTotalHeight), buttonSize)

        // 动态布置
        findViewById<TextView>(R.id.tv_new_head_phone_name)?.apply {
            // 识别耳机所属
            text = if (deviceName.contains("的")) {
                // A name already containing 的 is shown as is; otherwise BirdSpec.headPhoneUser and
                // the R.string.belon_to text are put in front of it.
                deviceName
            } else {
                BirdSpec.headPhoneUser + resources.getString(R.string.belon_to) + deviceName
            }
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                contentTextSize
            )
            // 宽度约束
            val contentContainer =
                this@NewHeadPhoneBirdView.findViewById<LinearLayout>(R.id.ll_new_headphone_container)
            // The cast requires the container's parent to be a FrameLayout; any other parent type
            // throws ClassCastException here.
            val containerParams = (contentContainer.layoutParams as FrameLayout.LayoutParams)
            val containWidth =
                flyCompleteWidth - containerParams.leftMargin - containerParams.rightMargin
            // E.g. a 900px container with birdTop 30px and a 120px fly height leaves 900 - 60 -
            // 240 = 600px for the name.
            val contentMaxWidth = containWidth - birdTop * 2 - flyCompleteHeight * 2
            setWidth(contentMaxWidth.roundToInt())
        }
        // 展示连接信息
        findViewById<TextView>(R.id.tv_new_head_phone_connect).apply {
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                contentTextSize
            )
        }
    }

    fun showBattery(batteryLevel: Int, deviceName: String, callback: () -> Unit) {
        // Dropping pending callbacks cancels an earlier call's auto-close, so a repeated
        // showBattery restarts the 2066 ms countdown.
        mHandler.removeCallbacksAndMessages(null)
        // Both fields are set before showEgg because onFlyPrepare reads them when laying out the
        // child.
        this.batteryLevel = batteryLevel
        this.deviceName = deviceName
        birdChild?.visibility = View.GONE
        showEgg(BirdSpec.pointerPosition)
        // 倒计时完毕自动隐藏
        mHandler.postDelayed({
            // startClose gets false and the caller's callback once 2066 ms pass without another
            // showBattery.
            startClose(false, callback)
        }, 2066L)
    }

    override fun showEgg(pointerPosition: Int) {
        super.showEgg(pointerPosition)
        // After the base egg setup, growth starts straight from the current bird bounds.
        startGrow(birdLeft, birdTop, birdRight, birdBottom)
    }

    /**
     * 鸟移动开始的位置
     */
    override val flyLeft: Float
        get() {
            // Every alignment returns birdTop, so the left inset equals the top inset.
            val radius = birdTop
            return when (birdPosition) {
                Alignment.Left -> {
                    radius
                }

                Alignment.Center -> {
                    radius
                }

                Alignment.Right -> {
                    radius
                }
            }
        }

    override val flyRight: Float
        get() {
            // Mirrors flyLeft, so the area is centred and flyCompleteWidth equals screen width
            // minus 2 * birdTop.
            return ScreenUtils.getScreenWidth() - flyLeft
        }

    /**
     * Height of the fully flown bird measured from its top; the ring and text sizes in
     * onFlyPrepare derive from it.
     */
    val flyCompleteHeight: Float get() = flyBottom - birdTop
    val flyCompleteWidth: Float get() = flyRight - flyLeft

    /**
     * 出去的位置
     */
    override val flyBottom: Float
        get() {
            // Twice the gap between the screen corner radius and birdTop, plus 4dp, clamped to 2
            // to 3 bird heights; e.g. a 30px bird allows 60 to 90px, so a raw 100px becomes 90px.
            val realBottom = ((BirdSpec.screenRadius.dpToPx() - birdTop) * 2 + 4.dpToPx()).coerceAtLeast(
                birdHeight * 2f
            )
            return realBottom.coerceAtMost(birdHeight * 3f)
        }

    override fun onCloseProgress(progress: Float) {
        // 开始缓慢隐藏子View
        if (progress > 0.1f) {
            // Past 10% of the close the child is hidden outright; before that, alpha falls as 1 -
            // 3 * progress, reaching 0.7 at progress 0.1.
            if (birdChild?.visibility == View.VISIBLE) {
                birdChild?.visibility = View.GONE
            }
        } else {
            birdChild?.alpha =
                1 - progress.coerceAtMost(1f) * 3f
        }
    }

    override val flyDuration: Long
        get() = 520


    val birdRadius: Float
        get() {
            // Both terms are converted from dp, so the result is the screen corner radius in
            // pixels, reduced by whichever pointer margin is smaller.
            val minPointerMargin = min(BirdSpec.pointerTopMargin, BirdSpec.pointerEdgeMargin)
            return BirdSpec.screenRadius.dpToPx() - minPointerMargin.dpToPxFloat()
        }

}
