package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.analysis.Analytics

/**
 * Content type of items[index], possibly null; index must be in range.
 */
internal class PaneBruchstelleContentType<T: Analytics.Bruchstelle>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) {
    operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
