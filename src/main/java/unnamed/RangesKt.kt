package unnamed

/**
 * Creates a range from this value up to but excluding the specified [to] value.
 */
fun Int.until(to: Int): IntRange {
    // to - 1 would overflow at MIN_VALUE, so an empty range is returned; e.g. 3.until(3) gives
    // 3..2, which is empty.
    if (to <= Int.Companion.MIN_VALUE) return IntRange.EMPTY
    return IntRange(this, to - 1)
}

/**
 * Ensures that this value is not greater than the specified [maximumValue].
 *
 */
fun Int.coerceAtMost(maximumValue: Int): Int {
    return if (this > maximumValue) maximumValue else this
}

/**
 * Ensures that this value is not less than the specified [minimumValue].
 *
 */
fun Int.coerceAtLeast(minimumValue: Int): Int {
    return if (this < minimumValue) minimumValue else this
}

/**
 * Ensures that this value lies in the specified range [minimumValue]..[maximumValue].
 *
 */
fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // An empty range is rejected: coerceIn(5, 1) throws, while 7.coerceIn(1, 5) gives 5.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    return when {
        this < minimumValue -> minimumValue
        this > maximumValue -> maximumValue
        else -> this
    }
}

/**
 * Returns a progression from this value down to the specified [to] value with step -1.
 */
infix fun Int.downTo(to: Int): IntProgression {
    // Step -1 counts down, e.g. 5 downTo 3 yields 5, 4, 3.
    return IntProgression.fromClosedRange(this, to, -1)
}
