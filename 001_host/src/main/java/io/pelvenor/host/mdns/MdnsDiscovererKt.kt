@file:JvmName("MdnsDiscovererKt")

package io.pelvenor.host.mdns

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Atomically updates a [MutableStateFlow] whose value is a Map by applying [transform]
 * to the current map, retrying the compare-and-set until it succeeds.
 */
internal fun <K, V> kotlinx.coroutines.flow.MutableStateFlow<Map<K, V>>.update(
    transform: (Map<K, V>) -> Map<K, V>,
) {
    while (true) {
        val current = value
        val next = transform(current)
        if (compareAndSet(current, next)) return
    }
}
