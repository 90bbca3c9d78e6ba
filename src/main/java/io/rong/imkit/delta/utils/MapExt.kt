package io.rong.imkit.delta.utils

/**
 * Merges [other] into a copy of this map. For a key present in both, [reduce] picks the value
 * (by default the one from [other], so later attributes override earlier ones).
 */
fun <K, V> Map<K, V>.mergeReduce(
    other: Map<K, V>,
    reduce: (V, V) -> V = { _, second -> second }
): Map<K, V> {
    val result = LinkedHashMap<K, V>(this)
    for ((key, value) in other) {
        result[key] = if (result.containsKey(key)) reduce(result.getValue(key), value) else value
    }
    return result
}
