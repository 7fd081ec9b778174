/*
 * Wraps a Sequence as an Iterable. Each iterator() call asks the sequence for a new iterator, so
 * repeated iteration works only if the sequence allows it.
 */
package unnamed

open class IterableUtils : IterableUtilsBase() {
    companion object {
        @JvmStatic
        fun <T> asIterable(source: Sequence<T>): Iterable<T> {
            return object : Iterable<T> {
                override fun iterator(): Iterator<T> {
                    return source.iterator()
                }
            }
        }
    }
}
