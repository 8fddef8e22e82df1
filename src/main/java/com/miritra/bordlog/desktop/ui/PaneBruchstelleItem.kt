package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.analysis.Analytics

/**
 * Renders the gap at an index; clicking a documentable gap stores it in luecke.
 */
internal class PaneBruchstelleItem<T: Analytics.Bruchstelle>(
    private val items: List<T>,
    private val luecke: MutableState<T?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Index must lie within items.
        val b: T = items[index]
        // Only documentable gaps get a click action
        val onLuecke: (() -> Unit)? =
            if (b.dokumentierbar) { { luecke.value = b } } else null
        LueckenMarker(b, onLuecke)
    }
}
