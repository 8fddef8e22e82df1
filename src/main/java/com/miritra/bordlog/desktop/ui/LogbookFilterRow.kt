/*
 * Draws the logbook tab's row of filter fields, each bound to a MutableState that the caller owns,
 * so a pick writes straight into the shared filter state. Recomposition then reads that state back
 * as the shown selection. Every field lists a null "all" option first, and choosing it clears that
 * filter. It must be invoked on a ZeilenBereich receiver inside a composable.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Vehicle

// Filterzeile im Fahrtenbuch-Reiter: Fahrzeug, Jahr, Monat, Kategorie und,
// falls Fahrer bekannt sind, Fahrer.
class LogbookFilterRow(
    private val fleet: Fleet,
    private val years: List<Int>,
    private val fahrerListe: List<Pair<String, String>>,
    private val vehicleUuid: MutableState<String?>,
    private val year: MutableState<Int?>,
    private val monat: MutableState<Int?>,
    private val monatsNamen: List<String>,
    private val kategorie: MutableState<String?>,
    private val fahrer: MutableState<String?>
) {
    /**
     * Archived vehicles get a translated suffix after a space, so an archived vehicle labelled
     * "Van" shows as "Van " plus that suffix.
     */
    private fun vehicleLabel(vehicle: Vehicle): String = vehicle.label + if (vehicle.isArchived) " " + I18n.t("logbook_vehicle_archived_suffix") else ""

    @Composable
    operator fun ZeilenBereich.invoke() {
        // Vehicles with isInArchive set are left out. The rest sort with non-archived ones first,
        // because false sorts before true, then by label. A stored uuid that is not in
        // vehicleByUuid shows an empty selection.
        FilterFeld(
            label = I18n.t("flt.fahrzeug"),
            auswahl = vehicleUuid.value?.let { fleet.vehicleByUuid[it]?.let(::vehicleLabel) } ?: "",
            optionen = listOf<Pair<String?, String>>(null to I18n.t("flt.all_vehicles")) +
                fleet.vehicles
                    .filter { !it.isInArchive }
                    .sortedWith(compareBy<Vehicle>({ it.isArchived }, { it.label }))
                    .map { it.uuid to vehicleLabel(it) },
            onWahl = remember { { wert: String? -> vehicleUuid.value = wert } }
        )
        FilterFeld(
            label = I18n.t("flt.jahr"),
            auswahl = year.value?.toString() ?: "",
            optionen = listOf<Pair<String?, String>>(null to I18n.t("flt.all_years")) +
                years.map { it.toString() to it.toString() },
            onWahl = remember {
                { wert: String? ->
                    year.value = wert?.toInt()
                    // Any year change, including back to all years, clears the month so an earlier
                    // month choice does not carry over.
                    monat.value = null
                }
            }
        )
        // monatsNamen is read at month minus one, so it needs twelve entries; month 3 shows
        // monatsNamen[2].
        FilterFeld(
            label = I18n.t("flt.monat"),
            auswahl = monat.value?.let { monatsNamen[it - 1] } ?: "",
            optionen = listOf<Pair<String?, String>>(null to I18n.t("logbook_period_year")) +
                (1..12).map { it.toString() to monatsNamen[it - 1] },
            freitext = false,
            onWahl = remember { { wert: String? -> monat.value = wert?.toInt() } }
        )
        // Only these four keys have a shown label, and any other stored value displays as empty
        // text.
        FilterFeld(
            label = I18n.t("fahrt.kategorie"),
            auswahl = when (kategorie.value) {
                "business" -> I18n.t("logbook_business")
                "privat" -> I18n.t("logbook_private")
                "arbeitsweg" -> I18n.t("ov.commute")
                "luecke" -> I18n.t("flt.luecke")
                else -> ""
            },
            optionen = listOf(
                null to I18n.t("flt.all"),
                "business" to I18n.t("logbook_business"),
                "arbeitsweg" to I18n.t("ov.commute"),
                "privat" to I18n.t("logbook_private"),
                "luecke" to I18n.t("flt.luecke")
            ),
            freitext = false,
            onWahl = remember { { wert: String? -> kategorie.value = wert } }
        )
        if (fahrerListe.isNotEmpty()) {
            // The stored value is the first element of a driver pair, and the shown text is the
            // second element of the first pair that matches.
            FilterFeld(
                label = I18n.t("fahrt.fahrer"),
                auswahl = fahrer.value?.let { name -> fahrerListe.firstOrNull { it.first == name }?.second } ?: "",
                optionen = listOf<Pair<String?, String>>(null to I18n.t("flt.all_drivers")) + fahrerListe,
                onWahl = remember { { wert: String? -> fahrer.value = wert } }
            )
        }
    }
}
