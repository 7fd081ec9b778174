/*
 * Draws the view's drawable clipped to a circle, a rounded rectangle or an oval, and can stroke a
 * border around that shape. The constructor reads shape, border and corner attributes from XML,
 * then creates the paints. Layout callbacks record the geometry that drawing needs: onMeasure sets
 * viewSize and radius for circles, and onSizeChanged sets rect for ovals and rectangles. On every
 * draw, onDraw turns the drawable into a bitmap shader, scaled and centered like center-crop
 * through matrix. It then fills the chosen shape with fillPaint and strokes the same outline with
 * strokePaint.
 */
package com.evlania.bird.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatImageView

import com.evlania.bird.R

/**
 * 支持圆形、圆角矩形和椭圆,可带边框
 */
class RoundImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * These values are compared with shapeType; onDraw draws any value other than circle or
     * rectangle as an oval.
     */
    companion object {
        const val SHAPE_TYPE_CIRCLE = 0  // 圆形
        const val SHAPE_TYPE_RECT = 1    // 矩形
        const val SHAPE_TYPE_OVAL = 2    // 椭圆
    }

    private lateinit var rect: RectF
    private lateinit var path: Path
    private lateinit var matrix: Matrix

    private lateinit var fillPaint: Paint    // 图片的画笔
    private lateinit var strokePaint: Paint  // 边框的画笔

    /**
     * viewSize and radius are only set in onMeasure, and only for the circle shape.
     */
    private var viewSize = 0     // 圆形的直径大小
    private var radius = 0f          // 圆形的半径,已减去一半边框宽度

    private lateinit var shader: BitmapShader       // 着色器
    /**
     * It is declared above the init block, so it is already true when init converts the default
     * corner radius; calling setUseUnitDip later does not change values read there.
     */
    private var useUnitDip: Boolean =true //是否使用单位Dip,默认使用

    /**
     * 选择使用单位dp还是使用单位px
     */
    fun setUseUnitDip(isDP: Boolean) {
        this.useUnitDip = isDP
    }

    /**
     * 按需把dp值转换为px
     */
    private fun dpToPx(value: Int): Int {
        // For example, on a screen with density 2.0, 10 dp becomes 20.0 px, and toInt truncates
        // any fraction.
        return if (useUnitDip) {
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value.toFloat(),
                resources.displayMetrics
            ).toInt()
        } else {
            value
        }
    }

    /**
     * This initializer is always overwritten in init, which falls back to the oval shape when the
     * attribute is absent.
     */
    private var shapeType = 0           // 类型：0:圆形,1:带圆角矩形,2:椭圆

    // 圆角半径
    private var cornerRadius = 0f
    /**
     * If any of these four per-corner radii is non-zero, updatePath uses all four of them and
     * ignores cornerRadius.
     */
    private var topLeftRadius = 0f
    private var topRightRadius = 0f
    private var bottomLeftRadius = 0f
    private var bottomRightRadius = 0f
    // 边框的宽度和颜色
    private var borderWidth = 0f
    /**
     * Border width and color are copied into strokePaint only once, in initPaints, so only their
     * XML values take effect.
     */
    private var borderColor = 0

    init {
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.RoundImageView, defStyleAttr, 0)
        shapeType = typedArray.getInt(R.styleable.RoundImageView_shape_type, SHAPE_TYPE_OVAL)
        borderColor = typedArray.getColor(R.styleable.RoundImageView_border_color, Color.WHITE)
        borderWidth = typedArray.getDimension(R.styleable.RoundImageView_border_width, 0f)
        // getDimension returns pixels; the fallback is 10 dp, or 10 px if useUnitDip were false.
        cornerRadius =
            typedArray.getDimension(R.styleable.RoundImageView_corner_radius, dpToPx(10).toFloat())
        topLeftRadius = typedArray.getDimension(R.styleable.RoundImageView_top_left_radius, 0f)
        bottomLeftRadius = typedArray.getDimension(R.styleable.RoundImageView_bottom_left_radius, 0f)
        topRightRadius = typedArray.getDimension(R.styleable.RoundImageView_top_right_radius, 0f)
        bottomRightRadius =
            typedArray.getDimension(R.styleable.RoundImageView_bottom_right_radius, 0f)
        typedArray.recycle()

        // This call must come after the attributes are read, because updateStrokePaint copies
        // borderColor and borderWidth into the stroke paint.
        initPaints()

    }

    // drawable转Bitmap,获取bitmap
    private fun drawableToBitmap(drawable: Drawable): Bitmap? {

        // A bitmap drawable is used as it is, with no new bitmap allocated.
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }

        // A colour or shape without its own size fills the view instead.
        val width: Int = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else this.width
        val height: Int = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else this.height
        // This stays null if allocation runs out of memory, and updateShader then returns early,
        // so fillPaint keeps the shader from the previous draw.
        var bitmap: Bitmap? = null
        try {
            bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, width, height)
            drawable.draw(canvas)
        } catch (e: OutOfMemoryError) {
            // 内存不足时放弃绘制,返回已有的结果
        }
        return bitmap

    }

    // 初始化画笔
    private fun initPaints() {
        path = Path()         // 画圆角的路径
        rect = RectF()
        matrix = Matrix()      // 为shader设置的matrix

        // 图片的画笔
        fillPaint = Paint().apply {
            isAntiAlias = true   // 抗锯齿
        }

        // 边框的画笔
        strokePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE        // 边框
        }

        // This applies the border color and width read in init.
        updateStrokePaint()
    }

    /**
     * 设置为圆角矩形：四个角角度相同
     */
    fun setCornerRadius(radius: Int): RoundImageView {
        // The value is taken as pixels with no dp conversion, and it only shows for the rectangle
        // shape when all four per-corner radii are zero.
        if (cornerRadius != radius.toFloat()) {
            cornerRadius = radius.toFloat()
            invalidate()
        }
        return this
    }

    // 更新圆角路径
    private fun updatePath() {
        path.reset()

        // A single non-zero corner switches the whole path to the per-corner radii.
        if (topLeftRadius == 0f && bottomLeftRadius == 0f && topRightRadius == 0f && bottomRightRadius == 0f) {
            val radius = floatArrayOf(cornerRadius, cornerRadius,
                cornerRadius, cornerRadius,
                cornerRadius, cornerRadius,
                cornerRadius, cornerRadius)
            path.addRoundRect(rect, radius, Path.Direction.CW)
        } else {
            // addRoundRect takes x,y radius pairs in the order top-left, top-right, bottom-right,
            // bottom-left.
            val radius = floatArrayOf(topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius)
            path.addRoundRect(rect, radius, Path.Direction.CW)
        }
    }

    // 更新着色器
    private fun updateShader() {
        val drawable: Drawable = this.drawable ?: return

        val bitmap: Bitmap = drawableToBitmap(drawable) ?: return

        shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        var scale = 1F

        // preScale multiplies onto the current matrix. Without this reset, the matrix from the
        // previous draw would remain whenever the bitmap already matches the view size.
        matrix.setTranslate(0F, 0F)     // 这里一定要把原来的清除掉

        // 居中展示:计算的center_crop
        if (shapeType == SHAPE_TYPE_CIRCLE) {
            // 1:图片的宽+高都小于view的宽高
            // 2:图片的宽大于view的宽,图片的高小于view的高
            // 3:图片的宽小于view的宽,图片的高大于view的高
            // 4:图片的宽+高都大于view的宽高
            if (bitmap.width != width || bitmap.height != height) {
                // For example, with a 200x100 bitmap and viewSize 50: scale is 0.5, the scaled
                // bitmap is 100x50, dx is 50 and dy is 0, so the bitmap is shifted left by 25.
                val min = Math.min(bitmap.width, bitmap.height)
                // 短边最终的伸缩比例
                scale = viewSize * 1f / min
                // 获取长边多余的部分
                val dx = bitmap.width * scale - viewSize   // dx>=0
                val dy = bitmap.height * scale - viewSize  // dy>=0

                // 这里计算的是图片的左上角位置
                // 将多余部分的一半设置为左上角的位置
                matrix.setTranslate(-dx / 2, -dy / 2)
            }
        } else if (shapeType == SHAPE_TYPE_RECT || shapeType == SHAPE_TYPE_OVAL) {
            // 1:图片的宽+高都小于view的宽高
            // 2:图片的宽大于view的宽,图片的高小于view的高
            // 3:图片的宽小于view的宽,图片的高大于view的高
            // 4:图片的宽+高都大于view的宽高
            if (bitmap.width != width || bitmap.height != height) {
                // width*1f / bitmap.width 视图的宽度比例
                // height*1f / bitmap.height 视图的高度比例
                // scale 选择其中比例大的，保证图片填满视图
                scale = Math.max(width * 1f / bitmap.width, height * 1f / bitmap.height)
                // 获取长边多余的部分
                val dx = bitmap.width * scale - width
                // For example, with a 300x200 view and a 100x100 bitmap: scale is max(3, 2) = 3,
                // the scaled bitmap is 300x300, dx is 0 and dy is 100, so the bitmap is shifted up
                // by 50.
                val dy = bitmap.height * scale - height
                // 这里计算的是图片的左上角位置
                // 将多余部分的一半设置为左上角的位置
                matrix.setTranslate(-dx / 2, -dy / 2)
            }
        }

        // 这里的伸缩比一定要设置成两个方向所需要的最大伸缩比,否则填充出来的shader可能会出现空白边
        matrix.preScale(scale, scale)
        // Because the scale is pre-applied, bitmap points are scaled first and then translated,
        // which places the crop offset in view pixels.
        shader.setLocalMatrix(matrix)
        fillPaint.shader = shader
    }

    // 更新边框画笔
    private fun updateStrokePaint() {
        strokePaint.color = borderColor
        strokePaint.strokeWidth = borderWidth
    }

    // 绘制
    override fun onDraw(canvas: Canvas) {
        // super.onDraw is never called, so ImageView's own drawing and scaleType are bypassed
        // entirely.
        drawable ?: return

        updateShader()

        when (shapeType) {
            //SHAPE_TYPE_RECT-->带圆角矩形
            SHAPE_TYPE_RECT -> {
                updatePath()
                canvas.drawPath(path, fillPaint)
                if (borderWidth > 0) {
                    canvas.drawPath(path, strokePaint)
                }
            }
            //SHAPE_TYPE_CIRCLE-->圆形
            SHAPE_TYPE_CIRCLE -> {
                // The center is radius + borderWidth / 2, which equals viewSize / 2. For example,
                // with viewSize 100 and border 4, radius is 48 and the center is 50, so the stroke
                // reaches from 46 to 50 and stays inside the view.
                canvas.drawCircle(radius + borderWidth / 2, radius + borderWidth / 2, radius, fillPaint)
                if (borderWidth > 0) {
                    canvas.drawCircle(radius + borderWidth / 2, radius + borderWidth / 2, radius, strokePaint)
                }
            }//SHAPE_TYPE_OVAL-->椭圆
            else -> {
                // rect is already inset by half the border in onSizeChanged, so the oval stroke
                // stays within the view bounds.
                canvas.drawOval(rect, fillPaint)
                if (borderWidth > 0) {
                    canvas.drawOval(rect, strokePaint)
                }
            }
        }
    }

    // 测量
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's measurement stands for the oval and rectangle shapes; the circle shape
        // replaces it below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (shapeType == SHAPE_TYPE_CIRCLE) {
            // 获取宽高的具体大小
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            // 取宽和高两者的最小值
            viewSize = width.coerceAtMost(height)
            // Integer division drops odd pixels: for a viewSize of 101 and a border of 4, radius
            // is 50 - 2 = 48.
            radius = viewSize / 2 - borderWidth / 2
            // Forcing a square makes both view dimensions equal viewSize, which updateShader
            // compares the bitmap against.
            setMeasuredDimension(viewSize, viewSize)
        }
    }

    // 大小变化
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        when (shapeType) {
            SHAPE_TYPE_OVAL,
            SHAPE_TYPE_RECT -> {
                // The stroke is centered on the path, so insetting by half its width keeps it
                // inside the view. For example, with w = 200 and a border of 4, rect spans x from
                // 2 to 198.
                rect.set(borderWidth / 2, borderWidth / 2, w - borderWidth / 2, h - borderWidth / 2)
            }
        }
    }
}
