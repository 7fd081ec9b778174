/*
 * Converts dp to px with Resources.getSystem(), so the density is always the device display's,
 * never a per-context override.
 */
package unnamed

import android.content.res.Resources
import android.util.TypedValue

/**
 * dp to px with the display density; 4f.dp is 4 px at density 1 and 12 px at density 3.
 */
val Float.dp: Float
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics)

/**
 * Converts to Float first, so the fraction survives until dpToPx truncates it.
 */
fun Int.dpToPxFloat(): Float = toFloat().dp

/**
 * Truncates, so 100dp at density 2.75 gives 275 px.
 */
fun Int.dpToPx(): Int = dpToPxFloat().toInt()
