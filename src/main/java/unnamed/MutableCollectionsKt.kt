package unnamed

import java.util.Collections

/**
 * Reverses elements of the list in-place.
 */
public fun <T> MutableList<T>.reverseList() {
    // Reverses in place, so the list must support set. Lists that cannot be modified throw
    // UnsupportedOperationException.
    Collections.reverse(this)
}
