/*
 * Single-method interface that maps a value of type T to a result of type R.
 */
package unnamed

interface ValueTransform<T, R> {
    fun transform(value: T): R
}
