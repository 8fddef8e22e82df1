/*
 * Shows a period filter, a key-figure card over booked trips and one card per vehicle that is not
 * in the archive. Four nullable state values hold the from/to year and month. On each
 * recomposition they become a time range through Analytics.zeitraum, and fleet.bookedTrips is
 * filtered by that range and by the vehicle's archive flag. The filtered list feeds the summary
 * card and, split by vehicle UUID, each vehicle card. JahrWahl and MonatWahl offer a year and a
 * month choice and map the chosen string back to an Int, or to null for no restriction.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miritra.bordlog.desktop.analysis.Analytics
import com.miritra.bordlog.desktop.data.Fleet
import java.text.DateFormatSymbols
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * Übersicht: Zeitraum Von/Bis (Jahr, Monat), Kennzahlen-Karte über die gebuchten Fahrten und eine
 * Zeile je Fahrzeug (ohne die im Archiv).
 */
@Composable
fun OverviewPane(fleet: Fleet) {
    // Null in any of these four means no limit on that side; they are remembered without a key, so
    // a new fleet does not reset them.
    val vonJahr = remember { mutableStateOf<Int?>(null) }
    val vonMonat = remember { mutableStateOf<Int?>(null) }
    val bisJahr = remember { mutableStateOf<Int?>(null) }
    val bisMonat = remember { mutableStateOf<Int?>(null) }
    val zone = ZoneId.systemDefault()
    val jahre = remember(fleet) {
        // Year options come from the start time of every booked trip in the system time zone,
        // unique and newest first, and are recomputed only when fleet changes.
        fleet.bookedTrips.map { Instant.ofEpochMilli(it.startTs).atZone(zone).year }.distinct().sortedDescending()
    }
    // Von: Beginn des Monats (ohne Monat: des Jahres); Bis: Ende des Monats (ohne Monat: des Jahres).
    val von = Analytics.zeitraum(vonJahr.value, vonMonat.value).first
    val bis = Analytics.zeitraum(bisJahr.value, bisMonat.value).second
    // A trip is dropped only when its vehicle is found and archived; a trip whose vehicle UUID is
    // missing from vehicleByUuid stays in. The range is half-open: start >= von and < bis, so a
    // trip starting exactly at bis falls outside.
    val trips = fleet.bookedTrips
        .filter { fleet.vehicleByUuid[it.vehicleUuid]?.isInArchive != true }
        .filter { (von == null || it.startTs >= von) && (bis == null || it.startTs < bis) }
    val karte = CardDefaults.cardColors(containerColor = bgCard)

    val scroll = rememberScrollState()
    MitLeiste(scroll) {
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(end = SCROLL_RAND),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SteuerZeile {
                val z = this
                // The state holders themselves, not their values, are handed over, so a choice
                // written into them recomposes this pane with the new range.
                with(OverviewSteuerZeileContent(jahre, vonJahr, vonMonat, bisJahr, bisMonat)) { z.invoke() }
            }
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = karte) {
                OverviewPaneSummaryContent(Analytics.summary(trips))(this)
            }
            fleet.vehicles.filter { !it.isInArchive }
                .sortedWith(compareBy(VehicleArchivedSortKey, VehicleLabelSortKey))
                .forEach { v ->
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = karte) {
                        // Each vehicle card sees only its own trips from the already filtered
                        // list, so the period and archive rules apply there too.
                        OverviewVehicleContent(v, trips.filter { it.vehicleUuid == v.uuid })
                    }
                }
        }
    }
}

/** Jahresauswahl mit „Gesamter Zeitraum“ als leerer Wahl. */
@Composable
fun JahrWahl(jahre: List<Int>, gewaehlt: Int?, onGewaehlt: (Int?) -> Unit) {
    // The first option has key null and shows the all-time label; on selection null stays null and
    // a key such as "2023" becomes 2023.
    FilterFeld(
        I18n.t("flt.jahr"), gewaehlt?.toString() ?: "",
        listOf<Pair<String?, String>>(null to I18n.t("ov.all_time")) + jahre.map { "$it" to "$it" }, false,
    ) { onGewaehlt(it?.toIntOrNull()) }
}

/** Monatsauswahl (1–12, leer = ganzes Jahr); ohne [aktiv] wird nichts gezeigt. */
@Composable
fun MonatWahl(monat: Int?, aktiv: Boolean, onGewaehlt: (Int?) -> Unit) {
    if (!aktiv) return
    val lang = I18n.lang
    // DateFormatSymbols.months has thirteen entries, the last empty for the Gregorian calendar, so
    // only the first twelve are kept; month 3 then shows namen[2], and the list is rebuilt only
    // when the language changes.
    val namen = remember(lang) { DateFormatSymbols(Locale.forLanguageTag(lang)).months.take(12) }
    FilterFeld(
        I18n.t("flt.monat"), monat?.let { namen[it - 1] } ?: "",
        listOf<Pair<String?, String>>(null to I18n.t("logbook_period_year")) + (1..12).map { it.toString() to namen[it - 1] },
        false,
    ) { onGewaehlt(it?.toIntOrNull()) }
}
