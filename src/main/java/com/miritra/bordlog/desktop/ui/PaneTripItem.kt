/*
 * Renders one logbook row: the Trip at index via LogbookRowWin, then a gap marker if some
 * Analytics.Bruchstelle names this trip as its successor. Clicking the row writes the trip into
 * bearbeite, and clicking a documentable marker writes its gap into luecke.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.miritra.bordlog.desktop.analysis.Analytics
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Trip

internal class PaneTripItem(
    private val items: List<Trip>,
    private val fleet: Fleet,
    private val bruchstellen: List<Analytics.Bruchstelle>,
    private val bearbeite: MutableState<Trip?>,
    private val luecke: MutableState<Analytics.Bruchstelle?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val t: Trip = items[index]
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            // Trips of unknown vehicles are treated as GoBD-relevant
            val gobd: Boolean =
                fleet.vehicleByUuid[t.vehicleUuid]?.isGobd != false
            val onBearbeite: () -> Unit = { bearbeite.value = t }
            LogbookRowWin(fleet, t, gobd, onBearbeite)
            // Gap marker shown below the trip that follows the gap
            val bruchstelle: Analytics.Bruchstelle? =
                bruchstellen.firstOrNull { it.nachfolgerUuid == t.uuid }
            if (bruchstelle != null) {
                val onLuecke =
                    if (bruchstelle.dokumentierbar) { { luecke.value = bruchstelle } } else null
                LueckenMarker(bruchstelle, onLuecke)
            }
        }
    }
}
