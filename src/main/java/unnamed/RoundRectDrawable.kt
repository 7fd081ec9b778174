/*
 * Draws one solid rounded rectangle over the drawable's bounds and reports the same shape as its
 * outline. The colour comes from a ColorStateList that updateColor resolves against the drawable's
 * current state. Radius and colour changes redraw through invalidateSelf.
 */
package unnamed

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * A solid rounded rectangle filling its bounds, with a matching outline so clipToOutline clips
 * the content to the rounded corners. Public counterpart of androidx.cardview's package-private
 * drawable of the same name.
 */
class RoundRectDrawable(backgroundColor: ColorStateList, private var radius: Float) : Drawable() {
    /**
     * Anti-aliasing smooths the curved corners.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    /**
     * Reused on every draw so no RectF is allocated per frame; bounds is a Rect, while
     * drawRoundRect needs a RectF.
     */
    private val boundsF = RectF()
    private var background: ColorStateList = backgroundColor

    init {
        updateColor()
    }

    fun setRadius(radius: Float) {
        // An equal radius returns early, so setting the same value again causes no redraw.
        if (radius == this.radius) return
        this.radius = radius
        invalidateSelf()
    }

    /**
     * A null list paints transparent.
     */
    fun setColor(color: ColorStateList?) {
        background = color ?: ColorStateList.valueOf(Color.TRANSPARENT)
        updateColor()
        invalidateSelf()
    }

    private fun updateColor() {
        // Takes the colour for the drawable's current state, or the list's default when no state
        // matches.
        paint.color = background.getColorForState(state, background.defaultColor)
    }

    override fun draw(canvas: Canvas) {
        boundsF.set(bounds)
        canvas.drawRoundRect(boundsF, radius, radius, paint)
    }

    override fun getOutline(outline: Outline) {
        // Uses the same bounds and radius as draw, so clipping to the outline matches what is
        // painted.
        outline.setRoundRect(bounds, radius)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Always reports TRANSLUCENT, whatever the colour's alpha, so the framework never treats the
     * drawable as opaque.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
