/*
 * Turns a content-type function on Analytics.Bruchstelle into a lookup by list index; an index
 * outside items throws.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.analysis.Analytics

internal class PaneBruchstelleContentType(
    private val contentType: (Analytics.Bruchstelle) -> Any?,
    private val items: List<Analytics.Bruchstelle>
) {
    operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
