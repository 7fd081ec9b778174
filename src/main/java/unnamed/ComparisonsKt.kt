package unnamed

// Compares two nullable values; null is ordered before any non-null value
fun <T : Comparable<*>> compareNullable(a: T?, b: T?): Int {
    @Suppress("UNCHECKED_CAST")
    return when {
        // The same reference, both null included, compares equal before any cast.
        a === b -> 0
        a == null -> -1
        b == null -> 1
        else -> (a as Comparable<Any>).compareTo(b as Any)
    }
}
