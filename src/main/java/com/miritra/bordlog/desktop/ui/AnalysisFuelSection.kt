/*
 * Renders the fuel analysis block of the analysis view. Refuelings are filtered to non-archived
 * vehicles, and to the selected vehicle if one is set, then summarised by Analytics.fuel. The
 * result is shown as a row of metrics: count, quantity mix, cost, consumption and cost per
 * distance unit. The selected vehicle is read from a shared MutableState, so changing it re-runs
 * this filtering on recomposition. When currencies are mixed, cost figures get an asterisk that
 * matches the warning line.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.miritra.bordlog.desktop.analysis.Analytics
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Units

class AnalysisFuelSection(
    private val fleet: Fleet,
    private val vehicleUuid: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // A null selection means all vehicles are included, so only the hint is shown and no
        // refuelings are filtered out.
        if (vehicleUuid.value == null) {
            Text(I18n.t("chk.kraftstoff_wahl"), color = warn, style = MaterialTheme.typography.bodySmall)
        }
        val rs =
            fleet.refuelings.filter { r ->
                val v = fleet.vehicleByUuid[r.vehicleUuid]
                // Refuelings whose vehicle UUID is not in vehicleByUuid are kept, and only
                // archived vehicles are dropped.
                v == null || !v.isInArchive
            }
                .filter { r -> vehicleUuid.value?.let { r.vehicleUuid == it } ?: true }
        val f = Analytics.fuel(rs, fleet.fehlberechnungen)
        if (f.waehrungenGemischt) {
            Text("* ${I18n.t("chk.waehrungen_gemischt")}", color = warn, style = MaterialTheme.typography.bodySmall)
        }
        if (f.refuelCount == 0) {
            Text(I18n.t("chk.keine_tankungen"), color = fgMuted)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(40.dp), verticalAlignment = Alignment.Top) {
                Metric(I18n.t("refuel_title"), f.refuelCount.toString())
                // Each quantity kind is formatted with its own unit, so different fuel kinds are
                // listed separately and never summed.
                Metric(I18n.t("chk.menge"), f.mengen.entries.joinToString(" · ", transform = FuelMixFormatter))
                Metric(
                    I18n.t("chk.kosten"),
                    money(f.cost, f.currency) + if (f.waehrungenGemischt) " *" else "",
                    emphasized = true,
                )
                val einheit = f.einheit
                val art = einheit?.let { Units.QuantityKind.from(it) }
                // Units.fmt.consumption can still return null, and then the consumption metric is
                // left out.
                if (art != null && f.mengeNachErster != null) {
                    val s = Units.fmt.consumption(f.mengeNachErster, f.kmVerbrauch.toDouble(), art)
                    if (s != null) Metric(I18n.t("chk.verbrauch"), s)
                }
                // The per-km value is converted to the display distance unit before formatting.
                f.costPerKm?.let {
                    Metric(
                        I18n.f("chk.kosten_je", Units.fmt.distanceLabel),
                        money(Units.fmt.perDistanceUnit(it), f.currency) + if (f.waehrungenGemischt) " *" else "",
                        emphasized = true,
                    )
                }
            }
            // Hinweis zur erfassten Strecke; die Verbrauchsstrecke nur, wenn sie davon abweicht.
            if (f.kmCovered > 0) {
                Text(
                    I18n.f("chk.kraftstoff_hinweis", Units.fmt.odometer(f.kmCovered)),
                    color = fgMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // For example, kmCovered 1200 and kmVerbrauch 900 show both lines, while 1200 and 1200
            // show only the first.
            if (f.mengeNachErster != null && f.kmVerbrauch > 0 && f.kmVerbrauch != f.kmCovered) {
                Text(
                    I18n.f("chk.verbrauch_strecke", Units.fmt.odometer(f.kmVerbrauch)),
                    color = fgMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
