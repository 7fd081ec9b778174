/*
 * Steps from first toward last by step, ending on last itself. An empty progression starts with
 * hasNext false, and nextInt then throws.
 */
package unnamed

class IntProgressionIterator(first: Int, last: Int, val step: Int) : IntIterator() {
    private var hasNext: Boolean = if (step > 0) first <= last else first >= last
    private val finalElement = last
    private var next = if (this.hasNext) first else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun nextInt(): Int {
        val value = next
        // Reaching last exactly ends iteration: first 1, last 5, step 2 yields 1, 3, 5.
        if (value == finalElement) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        } else {
            next += step
        }
        return value
    }
}
