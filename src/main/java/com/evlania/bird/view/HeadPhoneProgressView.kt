package com.evlania.bird.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import unnamed.dp

class HeadPhoneProgressView @JvmOverloads constructor(
    private val mContext: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(mContext, attrs, defStyleAttr) {
    private var backgroundPaint: Paint? = null
    private var progressPaint: Paint? = null
    fun initPaints() {
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint!!.style = Paint.Style.STROKE
        backgroundPaint!!.color = 0xFF0E3D1E.toInt()
        backgroundPaint!!.strokeWidth = 4f.dp
        progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        progressPaint!!.style = Paint.Style.STROKE
        progressPaint!!.color = 0xFF27E666.toInt()
        progressPaint!!.strokeWidth = 4f.dp
        progressPaint!!.strokeCap = Paint.Cap.ROUND
    }

    private var width = 0
    private var height = 0
    private var radius = 0f
    private var circlePath: Path? = null

    /**
     * 控制画笔的粗细导致进度尺寸存在偏差,加这个值修复
     */
    private var strokeInset = 0
    private var arcPath: Path? = null
    /**
     * progress is a fraction of a full turn drawn clockwise from 12 o'clock; for example, 0.25
     * sweeps 90° to 3 o'clock. onSizeChanged is called by hand so the geometry exists before
     * layout. This assumes a square view of side size.
     */
    fun setProgress(progress: Float, size: Int) {
        this.progress = progress
        onSizeChanged(size, size, size, size)
        arcPath = Path()
        arcPath!!.addArc(
            strokeInset.toFloat(), strokeInset.toFloat(), (width - strokeInset).toFloat(),
            (height - strokeInset).toFloat(), -90f, progress * 360
        )
        invalidate()
    }

    var progress = 0f

    init {
        initPaints()
    }

    /**
     * arcPath is only built in setProgress, so until then only the background circle is drawn.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(circlePath!!, backgroundPaint!!)
        arcPath?.let { canvas.drawPath(it, progressPaint!!) }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        width = w
        height = h
        // The 4dp radius reduction equals strokeInset, so the arc oval lies on the background
        // circle. For example, with w = 100 px at density 1, the circle has radius 46 and the arc
        // oval spans 4..96.
        radius = w / 2f - 4f.dp
        strokeInset = 4f.dp.toInt()
        circlePath = Path()
        circlePath!!.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW)
        invalidate()
    }
}
