/*
 * Shows the summary card as a lazy list item, passing the filtered refuelings, the pair of maps
 * and the current flag set to RefuelSummaryCard.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Refueling

/** Zusammenfassungskarte der gefilterten Tankvorgänge. */
internal class SummaryItem(
    private val gefiltert: List<Refueling>,
    private val paarung: Pair<Map<String, Double>, Map<String, Double>>,
    private val flaggenState: MutableState<Set<String>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading flaggenState.value here makes the card recompose whenever the flag set changes.
        RefuelSummaryCard(gefiltert, paarung, flaggenState.value)
    }
}
