package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.analysis.Analytics

/**
 * Key for items[index]; an index outside items throws.
 */
internal class PaneBruchstelleKey<T: Analytics.Bruchstelle>(
    private val key:         (T) -> Any,
    private val items: List<T>
) {
    operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
