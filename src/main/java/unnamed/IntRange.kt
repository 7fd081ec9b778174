/*
 * A closed Int range with step 1, where start and endInclusive alias first and last. All empty
 * ranges are equal and hash to -1.
 */
package unnamed

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {

    val start get() = first

    val endInclusive get() = last

    override fun isEmpty(): Boolean = first > last

    /**
     * IntRange(5, 2) equals EMPTY, which is IntRange(1, 0), because both are empty.
     */
    override fun equals(other: Any?): Boolean =
            other is IntRange && (isEmpty() && other.isEmpty() ||
                    first == other.first && last == other.last)

    /**
     * A non-empty range hashes as first * 31 + last, so 2..5 gives 67.
     */
    override fun hashCode(): Int =
            if (isEmpty()) -1
            else first * 31 + last

    override fun toString(): String = "$first..$last"

    companion object {
        /** An empty range of values of type Int. */
        val EMPTY: IntRange = IntRange(1, 0)
    }
}
