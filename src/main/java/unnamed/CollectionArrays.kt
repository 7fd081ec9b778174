/*
 * Copies a collection into an Object array, following the contracts of Collection.toArray() and
 * toArray(T[]). The reported size only seeds the allocation, and the iterator decides the final
 * length. If more elements arrive than size promised, the array grows by about 1.5 times; if fewer
 * arrive, it is trimmed, or a reused caller array gets a null after the last element.
 */
package unnamed

object CollectionArrays {

        @JvmField
        val EMPTY_ARRAY: Array<Any?> = arrayOfNulls(0)

        @JvmStatic
        fun toArray(collection: Collection<*>): Array<Any?> {
            val size = collection.size
            // Every empty collection gets the same shared zero-length array.
            if (size == 0) return CollectionArrays.EMPTY_ARRAY

            val it = collection.iterator()
            if (!it.hasNext()) return CollectionArrays.EMPTY_ARRAY

            var result = arrayOfNulls<Any?>(size)

            var i = 0
            while (true) {
                result[i++] = it.next()
                if (i >= result.size) {
                    if (!it.hasNext()) return result

                    // 约按1.5倍扩容，溢出时使用上限
                    var newLen = (i * 3 + 1) ushr 1
                    // With i = 10, the new length is 31 ushr 1 = 15. Because ushr reads the
                    // product as unsigned, newLen drops to i or below only for very large i. In
                    // that case the cap 2147483645 is used, and an array already at that length
                    // cannot grow.
                    if (newLen <= i) {
                        if (i >= 2147483645) throw OutOfMemoryError()
                        newLen = 2147483645
                    }

                    result = result.copyOf(newLen)
                } else if (!it.hasNext()) {
                    // Fewer elements than size: the result is trimmed to the count. For example,
                    // size 8 with 5 elements yielded gives a length-5 copy.
                    return result.copyOf(i)
                }
            }
        }

    @JvmStatic
    fun toArrayInto(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
        // 数组为空时抛出NullPointerException
        array!!
        val size = collection.size
        if (size == 0) {
            // For an empty collection the caller's array is returned as is, with a null at index 0
            // marking the end.
            if (array.isNotEmpty()) {
                array[0] = null
            }
            return array
        }

        val it = collection.iterator()
        if (!it.hasNext()) {
            if (array.isNotEmpty()) {
                array[0] = null
            }
            return array
        }

        @Suppress("UNCHECKED_CAST")
        var result = if (size <= array.size) {
            array
        } else {
            java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
        }

        var i = 0
        while (true) {
            result[i++] = it.next()
            if (i >= result.size) {
                if (!it.hasNext()) {
                    return result
                } else {
                    var newLen = (i * 3 + 1) ushr 1
                    if (newLen <= i) {
                        if (i >= 2147483645) throw OutOfMemoryError()
                        newLen = 2147483645
                    }
                    result = result.copyOf(newLen)
                }
            } else if (!it.hasNext()) {
                // A reused caller array with spare room gets a null right after the last element.
                // An allocated array is trimmed to the count instead.
                if (result === array) {
                    array[i] = null
                    return array
                } else {
                    return result.copyOf(i)
                }
            }
        }
    }
}
