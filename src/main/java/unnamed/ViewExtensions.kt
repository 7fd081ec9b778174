/*
 * Small View helpers for margins, size, gravity, translation, position, clicks and text
 * measurement. The margin setters share updateMargins, which changes the params in place and then
 * asks for layout. The width and height setters build on setSize.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

// View helpers. Sizes and margins are in px; every margin and size setter requests a new layout.

private inline fun View.updateMargins(block: ViewGroup.MarginLayoutParams.() -> Unit) {
    (layoutParams as ViewGroup.MarginLayoutParams).block()
    // The params are changed in place, so this call is what gets the new margins laid out; the
    // cast before it fails on null or non-margin params.
    requestLayout()
}

/**
 * Sets all four margins with a single layout request.
 */
fun View.setMargins(left: Int, top: Int, right: Int, bottom: Int) =
    updateMargins { setMargins(left, top, right, bottom) }

fun View.setMarginLeft(px: Int) = updateMargins { leftMargin = px }

fun View.setMarginTop(px: Int) = updateMargins { topMargin = px }

fun View.setMarginRight(px: Int) = updateMargins { rightMargin = px }

fun View.setBottomMargin(px: Int) = updateMargins { bottomMargin = px }

/**
 * The app has no RTL handling, so in practice this is the left margin.
 */
fun View.setStartMargin(px: Int) = updateMargins { marginStart = px }

/**
 * Sets layout_gravity inside a FrameLayout or LinearLayout parent.
 */
fun View.setLayoutGravity(gravity: Int) {
    // A parent of any other type leaves the params unchanged, but a layout is still requested.
    when (val lp = layoutParams) {
        is FrameLayout.LayoutParams -> lp.gravity = gravity
        is LinearLayout.LayoutParams -> lp.gravity = gravity
    }
    requestLayout()
}

fun View.setSize(width: Int, height: Int) {
    val lp = layoutParams
    // A view with no params yet gets plain LayoutParams with the given size.
    if (lp == null) {
        layoutParams = ViewGroup.LayoutParams(width, height)
    } else {
        lp.width = width
        lp.height = height
    }
    requestLayout()
}

/**
 * Keeps the current height, or WRAP_CONTENT when there are no params yet.
 */
fun View.setWidth(px: Int) = setSize(px, layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT)

fun View.setHeight(px: Int) = setSize(layoutParams?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT, px)

/**
 * Positive values move the view toward the left edge.
 */
var View.translationLeft: Int
    get() = -translationX.toInt()
    set(value) {
        // Setting translationLeft to 10 sets translationX to -10; the getter truncates, so -10.7
        // reads back as 10.
        translationX = -value.toFloat()
    }

/**
 * Positive values move the view toward the right edge.
 */
var View.translationRight: Int
    get() = translationX.toInt()
    set(value) {
        translationX = value.toFloat()
    }

/**
 * Positive values move the view toward the top edge.
 */
var View.translationTop: Int
    get() = -translationY.toInt()
    set(value) {
        translationY = -value.toFloat()
    }

fun View.setLeftTranslation(px: Int) {
    // Writes raw translationX, so a positive value moves right, the opposite sign of
    // translationLeft.
    translationX = px.toFloat()
}

fun View.setTopTranslation(px: Int) {
    translationY = px.toFloat()
}

fun View.setPosition(x: Int, y: Int) {
    // x and y are left and top plus translation, so this moves the view by changing its
    // translation.
    this.x = x.toFloat()
    this.y = y.toFloat()
}

fun View.setClickListener(block: () -> Unit) = setOnClickListener { block() }

fun View.onClick(block: () -> Unit) = setClickListener(block)

/**
 * Measures the whole text as one line with the view's paint, ignoring wrapping and padding.
 */
fun TextView.getTextWidth(): Int = paint.measureText(text.toString()).toInt()

/**
 * ascent is negative, so an ascent of -28 and a descent of 7 give 35 px.
 */
fun TextView.getTextHeight(): Int = paint.fontMetricsInt.let { it.descent - it.ascent }
