@file:JvmName("d_2")

package kotlin.l

import java.util.HashMap

// Creates a hash map sized for the given pairs and fills it with them
fun <K, V> a(vararg pairs: Pair<K, V>): HashMap<K, V> {
    val map = HashMap<K, V>(b(pairs.size))
    map.c(pairs)
    return map
}

// Initial hash map capacity for the given number of entries
fun b(size: Int): Int {
    if (size < 3) {
        return size + 1
    }
    // This leaves room for HashMap's 0.75 load factor, e.g. 6 pairs give capacity 8, and 8 × 0.75
    // = 6 fits without a resize.
    if (size < 1073741824) {
        return size + size / 3
    }
    return Int.MAX_VALUE
}

fun <K, V> MutableMap<in K, in V>.c(pairs: Array<out Pair<K, V>>) {
    for (pair in pairs) {
        put(pair.first, pair.second)
    }
}
