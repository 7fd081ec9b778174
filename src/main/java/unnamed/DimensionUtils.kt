/*
 * Forwards every call to the View and Int extension helpers, so the results match them exactly.
 */
package unnamed

import android.view.View

/**
 * Object forms of the dp and margin helpers; all sizes are in px.
 */
object DimensionUtils {
    fun dp(value: Int): Int = value.dpToPx()

    /**
     * Same result as dp; both truncate, so 3 at density 2.75 gives 8 px.
     */
    fun dpToPx(value: Int): Int = value.dpToPx()

    fun setMargins(view: View, left: Int, top: Int, right: Int, bottom: Int) = view.setMargins(left, top, right, bottom)

    fun setMarginLeft(view: View, px: Int) = view.setMarginLeft(px)

    fun setMarginRight(view: View, px: Int) = view.setMarginRight(px)

    fun setHorizontalMargins(view: View, left: Int, right: Int) {
        view.setMarginLeft(left)
        view.setMarginRight(right)
    }

    /**
     * Sets top and then bottom, each through its own setter, which makes its own requestLayout
     * call.
     */
    fun setVerticalMargins(view: View, top: Int, bottom: Int) {
        view.setMarginTop(top)
        view.setBottomMargin(bottom)
    }
}
