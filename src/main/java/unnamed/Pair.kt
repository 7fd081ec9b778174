package unnamed

import java.io.Serializable

data class Pair<out A, out B>(
        /** 返回第一个值. */
        val first: A,
        /** 返回第二个值. */
        val second: B
) : Serializable {

    /**
     * Returns string representation of the [Pair] including its [first] and [second] values.
     */
    override fun toString(): String = "($first, $second)"
}
