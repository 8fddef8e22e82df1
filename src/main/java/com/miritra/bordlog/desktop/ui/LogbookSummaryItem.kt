/*
 * Renders the logbook summary card and passes a selected Bruchstelle to the caller's luecke state
 * through BruchstelleSelect.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.miritra.bordlog.desktop.analysis.Analytics.Bruchstelle
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Trip
import com.miritra.bordlog.desktop.data.Vehicle

internal class LogbookSummaryItem(
    private val fleet: Fleet,
    private val entries: List<Trip>,
    private val vehicle: Vehicle?,
    private val bruchstellen: List<Bruchstelle>,
    private val luecke: MutableState<Bruchstelle?>
){
    @Composable
    operator fun invoke() {

        // remember keeps one BruchstelleSelect instance across recompositions, so the card
        // receives the same callback object each time.
        val onSelect = remember { BruchstelleSelect(luecke) }
        LogbookSummaryCard(fleet, entries, vehicle, bruchstellen, onSelect)
    }
}
