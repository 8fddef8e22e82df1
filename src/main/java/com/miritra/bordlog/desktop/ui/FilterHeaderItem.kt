/*
 * Builds the header item of a lazy list: a control row with vehicle, year and month filter fields,
 * then a single-line search field. Each field writes the chosen key back into one of the four
 * MutableState holders passed in, so the caller reads the current filter from those same holders.
 * Clearing the year also clears the month.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Vehicle
import java.text.DateFormatSymbols
import java.util.Locale

/**
 * Filter-Kopf der LazyColumn: Fahrzeug/Jahr/Monat-Steuerzeile und Suchfeld.
 * Die lokalisierten Monatsnamen werden je Sprache (`I18n.lang`) neu ermittelt.
 */
internal class FilterHeaderItem(
    private val fleet: Fleet,
    private val jahre: List<Int>,
    private val vehicleUuidState: MutableState<String?>,
    private val jahrState: MutableState<Int?>,
    private val monatState: MutableState<Int?>,
    private val sucheState: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val lang = I18n.lang
        // Keyed on the language, so the names are rebuilt only when it changes; take(12) drops the
        // thirteenth entry that DateFormatSymbols.months returns.
        val monatsNamen = remember(lang) { DateFormatSymbols(Locale.forLanguageTag(I18n.lang)).months.take(12) }
        SteuerZeile {
            // The shown text is the selected vehicle's label, with the archived suffix when
            // isArchived is set, or empty if nothing is selected or the uuid is not in
            // vehicleByUuid. The options start with a null key for all vehicles, then list
            // vehicles that are not isInArchive, sorted by archive key, then label.
            FilterFeld(
                I18n.t("flt.fahrzeug"),
                vehicleUuidState.value?.let { fleet.vehicleByUuid[it] }
                    ?.let { v -> v.label + if (v.isArchived) " " + I18n.t("logbook_vehicle_archived_suffix") else "" } ?: "",
                listOf(null to I18n.t("flt.all_vehicles")) +
                    fleet.vehicles.filter { !it.isInArchive }
                        .sortedWith(compareBy(VehicleArchivedSortKey, VehicleLabelSortKey))
                        .map { it.uuid to it.label + if (it.isArchived) " " + I18n.t("logbook_vehicle_archived_suffix") else "" },
            ) { vehicleUuidState.value = it }
            FilterFeld(
                I18n.t("flt.jahr"), jahrState.value?.toString() ?: "",
                listOf(null to I18n.t("flt.all_years")) + jahre.map { it.toString() to it.toString() },
            ) {
                // Both a null key and a non-numeric key give a null year.
                jahrState.value = it?.toIntOrNull()
                // Ohne Jahr ist keine Monatsauswahl möglich.
                if (jahrState.value == null) monatState.value = null
            }
            // Months are stored as 1 to 12 and shifted by one to index the names, so 3 shows
            // monatsNamen[2]; the null key is labeled as the whole year.
            FilterFeld(
                I18n.t("flt.monat"), monatState.value?.let { monatsNamen[it - 1] } ?: "",
                listOf(null to I18n.t("logbook_period_year")) + (1..12).map { it.toString() to monatsNamen[it - 1] },
                false,
            ) { monatState.value = it?.toIntOrNull() }
        }
        // The search text is written back on every keystroke.
        OutlinedTextField(
            value = sucheState.value, onValueChange = { sucheState.value = it }, singleLine = true,
            label = { Text(I18n.t("ref.suche")) }, modifier = Modifier.fillMaxWidth(),
        )
    }
}
