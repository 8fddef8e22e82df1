/*
 * Maps an index to the non-null key of that Analytics.Bruchstelle in items via the given function.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.analysis.Analytics

internal class PaneBruchstelleKey(
    private val key:         (Analytics.Bruchstelle) -> Any,
    private val items: List<Analytics.Bruchstelle>
) {
    operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
