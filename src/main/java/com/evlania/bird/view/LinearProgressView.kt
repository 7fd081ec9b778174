package com.evlania.bird.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.evlania.bird.R
import kotlin.math.max
import kotlin.math.roundToInt
import unnamed.setWidth

class LinearProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    lateinit var progressView: View
    /**
     * This value only grows and never drops below 1, so a later smaller size does not shrink the
     * full-progress width.
     */
    var maxWidth = 1

    init {
        progressView = View(context)
        // The bar shows full until setProgress is called.
        addView(progressView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setBackgroundResource(R.drawable.shape_progress_view_bg)
        progressView.setBackgroundResource(R.drawable.shape_progress_view_white)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        maxWidth = max(w, maxWidth)
    }

    //按比例设置进度条宽度
    fun setProgress(progress: Float) {
        // Posting waits for pending layout so maxWidth holds the measured width. For example, with
        // maxWidth 300 and progress 0.5, the bar is 150 px wide.
        post {
            progressView.setWidth((maxWidth * progress).roundToInt())
        }
    }

}
