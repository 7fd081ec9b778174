package unnamed

import java.io.IOException

/**
 * Appends an element to this [Appendable].
 * If a [transform] is provided, it is applied to the element to determine the CharSequence to append.
 */
@Suppress("NOTHING_TO_INLINE")
@Throws(IOException::class)
public inline fun <T> Appendable.appendElement(element: T, transform: ValueTransform<in T, out CharSequence>?) {
    // A given transform always wins. A null element matches CharSequence?, and Appendable writes
    // it as "null".
    when {
        transform != null -> append(transform.transform(element))
        element is CharSequence? -> append(element)
        element is Char -> append(element)
        else -> append(element.toString())
    }
}
