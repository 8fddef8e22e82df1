/*
 * Draws the marker for the Analytics.Bruchstelle at index in items via LueckenMarker. For a
 * documentable entry, clicking writes that entry into the shared luecke state, so any composable
 * reading the same MutableState sees the change.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.analysis.Analytics

internal class PaneBruchstelleItem(
    private val items: List<Analytics.Bruchstelle>,
    private val luecke: MutableState<Analytics.Bruchstelle?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val b: Analytics.Bruchstelle = items[index]
        // Only documentable gaps get a click action
        val onLuecke: (() -> Unit)? =
            if (b.dokumentierbar) { { luecke.value = b } } else null
        LueckenMarker(b, onLuecke)
    }
}
