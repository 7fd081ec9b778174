package unnamed

/**
 * Returns this array as a [List].
 */
public fun <T> Array<out T>.asList(): List<T> {
    // Returns the result of ArraysUtilities.asList directly, with no extra wrapping.
    val list = ArraysUtilities.asList(this)
    return list
}
