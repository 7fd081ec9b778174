/*
 * Decides whether the accessibility disclosure is shown; the answer is always true.
 */
package unnamed

object ExplainPolicy {
    /**
     * The accessibility disclosure is shown until the user accepts it.
     */
    fun shouldExplain(): Boolean = true
}
