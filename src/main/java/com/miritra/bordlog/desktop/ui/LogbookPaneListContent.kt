/*
 * Builds the logbook pane's lazy list in a fixed order: header, summary, an empty-list notice when
 * there are no trips, then gap rows and trip rows. The MutableState holders are not read here.
 * They pass through to the child composables, which share them as filter and selection state.
 * Before gap rows are emitted, the gaps are checked against the set of trip uuids being shown.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.analysis.Analytics
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Trip
import com.miritra.bordlog.desktop.data.Vehicle

/**
 * Inhalt der LazyColumn von [LogbookPane]: Kopf, Zusammenfassung,
 * Lücken-Zeilen und Fahrten.
 */
internal class LogbookPaneListContent(
    private val entries: List<Trip>,
    private val bruchstellen: List<Analytics.Bruchstelle>,
    private val fleet: Fleet,
    private val vehicle: Vehicle?,
    private val years: List<Int>,
    private val fahrerListe: List<Pair<String, String>>,
    private val vehicleUuid: MutableState<String?>,
    private val year: MutableState<Int?>,
    private val monat: MutableState<Int?>,
    private val kategorie: MutableState<String?>,
    private val fahrer: MutableState<String?>,
    private val zuordnen: MutableState<Zuordnungsauftrag?>,
    private val luecke: MutableState<Analytics.Bruchstelle?>,
    private val bearbeite: MutableState<Trip?>,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            LogbookPaneHeader(
                fleet = fleet,
                vehicle = vehicle,
                entries = entries,
                years = years,
                fahrerListe = fahrerListe,
                vehicleUuid = vehicleUuid,
                year = year,
                monat = monat,
                kategorie = kategorie,
                fahrer = fahrer,
                zuordnen = zuordnen,
            )
        }
        lazyColumn.item {
            LogbookPaneSummary(
                fleet = fleet,
                entries = entries,
                vehicle = vehicle,
                bruchstellen = bruchstellen,
                luecke = luecke,
            )
        }
        // Leere Logbuchliste.
        if (entries.isEmpty()) {
            // Only the notice is added for an empty list. Header, summary and any gap rows still
            // appear.
            lazyColumn.item { Text(I18n.t("logbook_empty")) }
        }
        // Lücken, die nicht am Ende liegen und deren Nachfolger-Fahrt
        // angezeigt wird, auslassen; nur die übrigen bekommen eine eigene
        // Zeile.
        val fahrtUuids = entries.mapTo(HashSet()) { it.uuid }
        // The condition equals amEnde || nachfolgerUuid !in fahrtUuids. A gap with amEnde false
        // whose successor "t2" is among the entries is dropped. A gap at the end, or one whose
        // successor is not shown, keeps its own row.
        val angezeigteLuecken = bruchstellen.filter {
            !(!it.amEnde && it.nachfolgerUuid in fahrtUuids)
        }
        // The "marker-" prefix keeps these keys apart from the trip uuids used as keys in the same
        // list.
        lazyColumn.items(
        angezeigteLuecken,
        key = BruchstelleKey,
    ) { b -> BruchstelleRow(b, luecke) }
        // TripRow receives the full bruchstellen list, not the filtered one. LazyColumn keys must
        // be unique across the whole list, so two trips with the same uuid would fail here.
        lazyColumn.items(
        entries,
        key = TripKey,
    ) { trip ->
        TripRow(trip, fleet, bruchstellen, bearbeite, luecke)
    }
    }
}
