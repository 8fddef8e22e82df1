/*
 * Maps an index to the content type of that Trip in items via contentType.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Trip

internal class PaneTripContentType(
    private val contentType: (Trip) -> Any?,
    private val items: List<Trip>
) {
    operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
