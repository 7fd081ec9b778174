/*
 * Builds its content in code: a centred vertical column with a bold title over a smaller subtitle,
 * and the whole frame acts as the tap target.
 */
package com.evlania.bird.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * MainActivity's start/stop control for the float service: a title and a subtitle, and a tap runs
 * the block given to setOnProcessClick. The opened state is shown as the activated state, so a
 * background selector can tell running from stopped.
 */
class SlideProcessView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val titleView = TextView(context).apply {
        textSize = 18f
        gravity = Gravity.CENTER
        // Keeps the TextView's current typeface family and only adds bold.
        setTypeface(typeface, Typeface.BOLD)
    }

    private val subTitleView = TextView(context).apply {
        textSize = 13f
        gravity = Gravity.CENTER
    }

    /**
     * Null until setOnProcessClick is called, so a tap before then does nothing.
     */
    private var onProcessClick: (() -> Unit)? = null

    init {
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView)
            addView(subTitleView)
        }
        // The column wraps its two texts and sits centred, so the frame's own size and background
        // decide how the control looks.
        addView(column, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Setting a click listener also makes the frame clickable, so it shows the pressed state
        // when touched.
        setOnClickListener { onProcessClick?.invoke() }
    }

    fun setOnProcessClick(block: () -> Unit) {
        onProcessClick = block
    }

    fun setOpenedState(opened: Boolean) {
        isActivated = opened
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setSubTitle(subTitle: String) {
        subTitleView.text = subTitle
    }
}
