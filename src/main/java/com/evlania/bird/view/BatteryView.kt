/*
 * Draws a battery indicator scaled from one pixel width. layoutBattery derives the text size, bar
 * height, corner radius, fill width and head height from that width and stores it. setBattery
 * later updates only the percentage text and the fill width from the stored width, so calling it
 * before layoutBattery uses the default width of 37.
 */
package com.evlania.bird.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.evlania.bird.R
import kotlin.math.roundToInt
import unnamed.setHeight
import unnamed.setSize
import unnamed.setWidth

/**
 *
 * Description:电池条
 *
 */
class BatteryView @JvmOverloads constructor(
    mContext: Context,
    attrs: AttributeSet? = null
) : FrameLayout(mContext, attrs) {

    init {
        LayoutInflater.from(mContext).inflate(R.layout.view_battery, this)
        initViews()
    }

    private var batteryWidth = 37

    fun initViews() {

    }

    fun layoutBattery(width: Int, battery: Int) {
        batteryWidth = width
        findViewById<TextView>(R.id.tv_battery_text).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 1f / 2.4f)
            //电池文字
            text = "$battery%"
        }
        // For width 44, the bar is 20 tall, the corner radius is 8 and the head is 10 tall, and
        // the text size is about 18.3 px.
        val barHeight = (width * 1f / 2.2f).roundToInt()
        //父容器设置宽高条
        findViewById<FrameLayout>(R.id.fl_battery_container).setSize(width, barHeight)
        (findViewById<View>(R.id.fl_battery_green).background as GradientDrawable).cornerRadius =
            barHeight * 1f / 2.5f
        //进度条宽度
        findViewById<View>(R.id.v_battery_progress).setWidth(width * battery / 100)

        //电池头高度设置
        findViewById<View>(R.id.v_battery_right).setHeight((barHeight * 1f / 2f).roundToInt())
    }

    fun setBattery(battery: Int) {
        findViewById<TextView>(R.id.tv_battery_text).text= "$battery%"
        // This rounds, while layoutBattery truncates with integer division: width 37 at 50% gives
        // 19 here and 18 there.
        findViewById<View>(R.id.v_battery_progress).setWidth((batteryWidth*battery*1f / 100).roundToInt())
    }
}
