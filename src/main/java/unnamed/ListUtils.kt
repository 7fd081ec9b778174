/*
 * Wraps Collections.singletonList, which returns an immutable one-element list.
 */
package unnamed

import java.util.Collections

object ListUtils {
    @JvmStatic
    fun <T> singletonList(element: T): List<T> = Collections.singletonList(element)
}
