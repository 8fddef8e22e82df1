package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Trip
import com.miritra.bordlog.desktop.data.Vehicle

import java.text.DateFormatSymbols
import java.util.Locale

/**
 * Festes Content-Item im Logbuch: Steuer-Zeile und Export-Zeile.
 *
 * Ist als Fahrer ein Freitext-Marker (`t:Name`) gewählt und gibt es dazu
 * freie, nicht stornierte Fahrten mit genau diesem Namen, erscheint
 * zusätzlich ein Knopf, der diese Fahrten als Zuordnungsauftrag vormerkt,
 * samt Hinweistext.
 */
internal class LogbookFreitextItem(
    private val fleet: Fleet,
    private val vehicle: Vehicle?,
    private val entries: List<Trip>,
    private val years: List<Int>,
    private val fahrerListe: List<Pair<String,String>>,
    private val fahrer: MutableState<String?>,
    private val vehicleUuid: MutableState<String?>,
    private val year: MutableState<Int?>,
    private val monat: MutableState<Int?>,
    private val kategorie: MutableState<String?>,
    private val zuordnen: MutableState<Zuordnungsauftrag?>,
) {
    @Composable
    operator fun invoke() {
        val lang = I18n.lang   // Monate ändern über den Sprachwechsel sofort mit
        // Keying on lang rebuilds the names when the language changes. take(12) drops the empty
        // thirteenth month that DateFormatSymbols returns.
        val monatsNamen = remember(lang) { DateFormatSymbols(Locale.forLanguageTag(I18n.lang)).months.take(12) }
        SteuerZeile {
            SteuerZeileContent(fleet, years, fahrerListe, vehicleUuid, year, monat, monatsNamen, kategorie, fahrer)
        }
        ExportZeile(fleet, vehicle, year.value)

        // Only selections with the "t:" prefix count as free-text names. A null or other selection
        // leaves this null, so no button is shown.
        val freitextName = fahrer.value?.takeIf { it.startsWith("t:") }?.removePrefix("t:")

        // Genau die freien, nicht stornierten Fahrten mit exakt diesem
        // Freitext-Namen. Nur dafür wird die Zuordnungs-Aktion angeboten.
        val umzuhaengen = remember(entries, freitextName) {
            if (freitextName == null) emptyList()
            else entries.filter {
                // A trip qualifies only with no driver UUID, an exact case-sensitive name match
                // and no cancellation time.
                it.driverUuid == null && it.driverName == freitextName && it.cancelledAt == null
            }
        }
        // The row appears only with at least one matching trip, so an assignment job never carries
        // an empty UUID list.
        if (freitextName != null && umzuhaengen.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The click takes its UUIDs from the same remembered list whose size the hint
                // shows, so the count matches the trips queued.
                Button(
                    onClick = ZuordnungAction(umzuhaengen, freitextName, zuordnen),
                ) {
                    Text(I18n.t("zuo.knopf"))
                }
                Text(I18n.f("zuo.hinweis", umzuhaengen.size, freitextName),
                    color = fgMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
