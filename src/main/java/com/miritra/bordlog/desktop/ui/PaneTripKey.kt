package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Trip

/**
 * Key for items[index]; an index outside items throws.
 */
internal class PaneTripKey<T: Trip>(
    private val key:         (T) -> Any,
    private val items: List<T>
) {
    operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
