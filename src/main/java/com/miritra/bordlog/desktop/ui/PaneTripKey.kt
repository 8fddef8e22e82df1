/*
 * Maps an index to the non-null key of that Trip in items via key.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Trip

internal class PaneTripKey(
    private val key:         (Trip) -> Any,
    private val items: List<Trip>
) {
    operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
