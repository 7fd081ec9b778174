package unnamed

import kotlin.math.roundToInt

object MathUtils {
    /**
     * Rounds half up, so 244.8 gives 245.
     */
    fun roundToInt(value: Float): Int = value.roundToInt()
}

fun Float.toRoundedInt(): Int = MathUtils.roundToInt(this)

/**
 * Rounds a px value that is already in px to Int.
 */
fun toIntPx(px: Float): Int = MathUtils.roundToInt(px)

fun toIntPx(px: Double): Int = MathUtils.roundToInt(px.toFloat())
