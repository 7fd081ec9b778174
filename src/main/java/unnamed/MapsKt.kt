/*
 * Builds maps from gt pairs, using a() as the key and b() as the value. Results of size zero or
 * one become the empty map or a singleton map.
 */
package unnamed

fun <K, V> Map<K, V>.optimizeReadOnlyMap() : Map<K, V> {
    return when (size) {
        0 -> emptyMap()
        1 -> MapsBase.toSingletonMap(this)
        else -> this
    }
}

/**
 * Returns an empty read-only map.
 */
@Suppress("UNCHECKED_CAST")
public fun <K, V> emptyMap(): Map<K, V> = EmptyReadOnlyMap as Map<K, V>

/**
 * Returns a new map of given pairs.
 */
public fun <K, V> mapOf(vararg pairs: gt<K, V>): Map<K, V> = if (pairs.size > 0) pairs.toMap(LinkedHashMap(MapsBase.capacityForSize(pairs.size))) else emptyMap()

public fun <K, V, M : MutableMap<in K, in V>> Iterable<gt<K, V>>.toMap(destination: M): M {
    destination.putAllPairs(this)
    return destination
}

public fun <K, V> Iterable<gt<K, V>>.toMap(): Map<K, V> {
    // A known size lets it return an empty or single-pair map without copying, and lets it presize
    // the LinkedHashMap. Other iterables fill a default map first and shrink it afterwards.
    if (this is Collection) {
        return when (size) {
            0 -> emptyMap()
            1 -> MapsBase.singlePairMap(if (this is List) this[0] else iterator().next())
            else -> toMap(LinkedHashMap(MapsBase.capacityForSize(size)))
        }
    }
    return toMap(LinkedHashMap<K, V>()).optimizeReadOnlyMap()
}

public fun <T, R, M: MutableMap<in T, in R>> Array<out gt<T, R>>.toMap(destination: M): M {
    destination.putAllPairsArray(this)
    return destination
}

public fun <K, V> MutableMap<in K, in V>.putAllPairs(pairs: Iterable<gt<K, V>>) {
    // If a key repeats, put replaces the value, so the later pair wins.
    for (pair in pairs) {
        put(pair.a(), pair.b())
    }
}

public fun <K, V> MutableMap<in K, in V>.putAllPairsArray(pairs: Array<out gt<K, V>>) {
    for (pair in pairs) {
        put(pair.a(), pair.b())
    }
}
