/*
 * Shows a battery status bubble (a level gauge plus a charging, full or low caption) that grows
 * out of the pointer, stays open for a fixed time and then closes. showBatteryState starts the
 * sequence: it clears pending posts, fills the gauge and caption, hides the child and calls
 * showEgg, which starts the grow from the bird bounds. The grow and close progress callbacks fade
 * the child in and out, while onFlyPrepare and the flyLeft and flyRight bounds place the child for
 * the current birdPosition.
 */
package com.evlania.bird.view.bird

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.TextView
import com.evlania.bird.R
import com.evlania.bird.receiver.BatteryReceiver
import com.evlania.bird.util.BirdSpec
import com.evlania.bird.view.BatteryView
import com.evlania.bird.view.base.BaseBirdView
import unnamed.Alignment
import unnamed.DimensionUtils
import unnamed.ScreenUtils
import kotlin.math.min
import kotlin.math.roundToInt

class NewBatteryBirdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BaseBirdView(context, attrs) {

    init {
        // The child is inflated without a parent, so attachBirdChild must add it to the hierarchy
        // before the findViewById lookups below can find its gauge and caption.
        attachBirdChild(LayoutInflater.from(context).inflate(R.layout.view_new_battery_child, null))
        findViewById<BatteryView>(R.id.bv_new_bird_battery)?.layoutBattery(birdHeight.roundToInt(), 50)
        // Text size is in pixels and follows the bird height; with birdHeight 60 the caption is 25
        // px.
        findViewById<TextView>(R.id.tv_new_battery_text)?.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                (birdHeight.roundToInt() / 2.4f)
            )
    }

    override val birdBackgroundId: Int get() {
        return R.drawable.shape_bird_battery_bg
    }

    override fun onGrowProgress(progress: Float) {
        // Fade the child in over the last part of the grow animation
        if (progress > 0.7f) {
            if (birdChild?.visibility != VISIBLE) birdChild?.visibility = VISIBLE
            val cappedProgress = min(1f, progress)
            birdChild?.alpha = 1 - (1 - cappedProgress) * 3
        }
    }

    fun showBatteryState(batteryLevel: Int, batteryType: BatteryReceiver.BatteryEvent, callback: () -> Unit) {
        // Clearing every pending post stops the close from an earlier call from firing during this
        // showing.
        mHandler.removeCallbacksAndMessages(null)
        findViewById<BatteryView>(R.id.bv_new_bird_battery).run {
            setBattery(batteryLevel)
        }
        // Used as an expression with no else, this when must cover every BatteryEvent entry.
        val statusText = when (batteryType) {
            BatteryReceiver.BatteryEvent.Complete -> context.getString(R.string.charge_complete)
            BatteryReceiver.BatteryEvent.Low -> context.getString(R.string.low_battery)
            BatteryReceiver.BatteryEvent.Charge -> context.getString(R.string.on_charging)
        }
        findViewById<TextView>(R.id.tv_new_battery_text).let { it.text = statusText }
        // The child starts hidden and reappears only once onGrowProgress passes 0.7.
        birdChild?.visibility = GONE
        showEgg(BirdSpec.pointerPosition)
        // The close starts 2566 ms after the grow begins, and the caller's callback is handed on
        // to startClose.
        mHandler.postDelayed({
            startClose(false, callback)
        }, 6000 - 3434)
    }

    override fun onFlyPrepare() {
        // Left and Right insets push the child away from the side where the pointer sits by
        // pointerSizeWidth; Center clears both margins.
        when (birdPosition) {
            Alignment.Left -> {
                birdChild?.let { DimensionUtils.setMarginLeft(it, DimensionUtils.dpToPx(BirdSpec.pointerSizeWidth)) }
                birdChild?.let { DimensionUtils.setMarginRight(it, 0) }
            }

            Alignment.Right -> {
                birdChild?.let { DimensionUtils.setMarginLeft(it, 0) }
                birdChild?.let { DimensionUtils.setMarginRight(it, DimensionUtils.dpToPx(BirdSpec.pointerSizeWidth)) }
            }

            Alignment.Center -> {
                birdChild?.let { DimensionUtils.setMarginLeft(it, 0) }
                birdChild?.let { DimensionUtils.setMarginRight(it, 0) }
            }
        }
        birdChild?.visibility = GONE
    }

    override fun onFlyStart() {
        // Resets the alpha that onCloseProgress lowered, so the next showing does not start faded.
        birdChild?.alpha = 1f
    }

    override fun onCloseProgress(progress: Float) {
        // Fades out faster than the grow fades in: alpha = 1 - 3p, so p 0.2 gives 0.4; past 0.3
        // the child is removed from layout.
        if (progress > 0.3f) {
            if (birdChild?.visibility == VISIBLE) birdChild?.visibility = GONE
        } else {
            val cappedProgress = min(1f, progress)
            birdChild?.alpha = 1 - cappedProgress * 3
        }
    }

    override val flyBottom: Float get() {
        return birdBottom
    }

    override val flyLeft: Float get() {
        // Left and Right both span the screen between the edge margins; Center centres
        // batteryWidth, so on a 1080 px screen with batteryWidth 400 the bubble runs from 340 to
        // 740.
        return when (birdPosition) {
            Alignment.Left -> DimensionUtils.dpToPx(BirdSpec.pointerEdgeMargin).toFloat()
            Alignment.Right -> DimensionUtils.dpToPx(BirdSpec.pointerEdgeMargin).toFloat()
            Alignment.Center -> (ScreenUtils.getScreenWidth() - batteryWidth) / 2
        }
    }

    override val flyRight: Float get() {
        return when (birdPosition) {
            Alignment.Left -> ScreenUtils.getScreenWidth().toFloat() - DimensionUtils.dpToPx(BirdSpec.pointerEdgeMargin)
            Alignment.Right -> ScreenUtils.getScreenWidth().toFloat() - DimensionUtils.dpToPx(BirdSpec.pointerEdgeMargin)
            Alignment.Center -> (ScreenUtils.getScreenWidth() + batteryWidth ) / 2
        }
    }

    override fun showEgg(alignment: Int) {
        super.showEgg(alignment)
        // Every egg shown here starts growing at once, toward the bird's current bounds.
        startGrow(birdLeft,birdTop, birdRight, birdBottom)
    }

}
