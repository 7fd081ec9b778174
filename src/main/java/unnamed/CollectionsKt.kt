package unnamed

/**
 * Lists of size 0 and 1 become shared empty and singleton lists. Larger lists are returned
 * unchanged.
 */
public fun <T> listOfSingleOrEmpty(list: List<T>): List<T> {
    return when (list.size) {
        0 -> emptyList()
        1 -> CollectionsBase.singletonList(list[0])
        else -> list
    }
}

/**
 * Returns an empty read-only list.
 */
public fun <T> emptyList(): List<T> = EmptyReadOnlyList

/**
 * Returns a list of the given elements.
 */
public fun <T> listOf(vararg elements: T): List<T> = if (elements.size > 0) elements.asList() else emptyList()

/** Throws an [ArithmeticException] reporting an index overflow. */
public fun throwIndexOverflow(): Nothing {
    throw ArithmeticException("Index overflow has happened.")
}
