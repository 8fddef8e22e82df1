/*
 * Shows the archive tab, listing archived vehicles and archived drivers from a Fleet snapshot,
 * each list sorted case-insensitively. Both kinds of card receive the same job object from
 * Auftraege.fuer("archiv"), its busy flag and the reload callback, so actions share one state and
 * one message line. Deleting a driver takes two steps: a driver card stores the driver in
 * loeschen, which opens a confirmation dialog whose confirm button runs ConfirmDelete. fuehreAus
 * runs such an action off the main thread between starte and beende, so only one runs at a time,
 * and it reloads only on success.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.miritra.bordlog.desktop.data.Aufgaben
import com.miritra.bordlog.desktop.data.Driver
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Kader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Archiv-Tab: fasst die archivierten Fahrzeuge und die archivierten Fahrer
 * an einer Stelle zusammen.
 */
@Composable
fun ArchivePane(fleet: Fleet?, onReload: () -> Unit) {
    // Without a fleet the pane shows only a loading card, and the return skips all state and lists
    // below.
    if (fleet == null) {
        SectionCard(I18n.t("archive_title"), Modifier.fillMaxWidth()) {
            Text(
                I18n.t("loading"),
                style = MaterialTheme.typography.bodyMedium,
                color = FgMuted,
            )
        }
        return
    }
    // remember keeps one job object across recompositions, so busy and message state survive
    // redraws.
    val auftrag = remember { Auftraege.fuer("archiv") }
    val busy = auftrag.laeuft
    // The message for the "seite" key is read here and shown in the warning colour at the top of
    // the column.
    val meldung = auftrag.textFuer("seite", listOf("seite"))
    // Keyed on Unit, this runs once when the pane enters composition, not on every recomposition.
    LaunchedEffect(Unit) { auftrag.verwerfeGesehene() }
    // Keyed on meldung, so the effect is disposed and started again each time the message text
    // changes.
    DisposableEffect(meldung) { AuftragDisposeEffect(meldung, auftrag) }
    // Meldung einer Fahrzeug-Aktion: (Text, Fehler?)
    val expMeldung = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Holds the driver waiting for delete confirmation; the dialog exists only while this is
    // non-null, and both cancel paths reset it.
    val loeschen = remember { mutableStateOf<Driver?>(null) }

    // Sorting on the lowercase plate puts "a-ab 2" before "B-XY 1", although a plain sort would
    // put the uppercase plate first.
    val fahrzeuge = fleet.vehicles.filter { it.isInArchive }.sortedBy { it.numberplate.lowercase() }
    // A non-null archivedAt is what marks a driver as archived here, regardless of any other
    // field.
    val fahrer = fleet.drivers
        .filter { it.archivedAt != null }
        .sortedBy { it.name.lowercase() }

    val scrollState = rememberScrollState()
    // The same scroll state drives both the column's scrolling and MitLeiste, so the two stay in
    // step.
    MitLeiste(scrollState) {
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxHeight()
                .verticalScroll(scrollState)
                .padding(end = SCROLL_RAND),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (meldung != null) {
                Text(meldung, color = warn, style = MaterialTheme.typography.bodySmall)
            }
            // The empty card appears only when both lists are empty; if either has entries, only
            // the non-empty sections are drawn.
            if (fahrzeuge.isEmpty() && fahrer.isEmpty()) {
                SectionCard(I18n.t("archive_empty_title"), Modifier.fillMaxWidth()) {
                    Text(
                        I18n.t("archive_empty_sub"),
                        style = MaterialTheme.typography.bodySmall,
                        color = fgMuted,
                    )
                }
            }

            // --- Archivierte Fahrzeuge ----------------------------------------
            if (fahrzeuge.isNotEmpty()) {
                Text(
                    I18n.t("archive_vehicles_section"),
                    style = MaterialTheme.typography.labelSmall,
                    color = fgMuted,
                )
                // Every vehicle card receives expMeldung, so an action in any card reports its
                // result in the single line at the bottom.
                for (v in fahrzeuge) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = bgCard),
                    ) {
                        // Export and "out of the archive" live in the card body.
                        with(ArchiveEntryContent(fleet, v, busy, onReload, expMeldung, auftrag)) { Content() }
                    }
                }
            }

            // --- Archivierte Fahrer -------------------------------------------
            if (fahrer.isNotEmpty()) {
                Text(
                    I18n.t("archive_drivers_section"),
                    style = MaterialTheme.typography.labelSmall,
                    color = fgMuted,
                )
                for (d in fahrer) {
                    // Gap entries are not counted: a driver with three trips and one gap shows 3.
                    // The count is taken again on each recomposition.
                    val anzahlFahrten = fleet.trips.count { it.driverUuid == d.uuid && !it.isGap }
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = bgCard),
                    ) { DriverCardContent(busy, onReload, d, anzahlFahrten, auftrag, loeschen)(this) }
                }
            }

            // Copied to a local val so the state can be smart-cast to non-null.
            val meldungAktion = expMeldung.value
            // The second value of the pair picks the colour, danger for an error and accent for
            // success.
            if (meldungAktion != null) {
                Text(
                    meldungAktion.first,
                    color = if (meldungAktion.second) danger else accent,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Endgültiges Löschen eines archivierten Fahrers erst nach Bestätigung.
        loeschen.value?.let { d ->
            val anzahlFahrten = fleet.trips.count { it.driverUuid == d.uuid && !it.isGap }
            // The trip count is computed again here and excludes gap entries. This tells the user
            // how many trips belong to the member before the final delete.
            AlertDialog(
                onDismissRequest = ClearDeletion(loeschen),
                title = { Text(I18n.f("drivers_delete_title", d.name)) },
                text = {
                    Text(
                        if (anzahlFahrten > 0) I18n.f("drivers_delete_text_trips", anzahlFahrten)
                        else I18n.t("drivers_delete_text"),
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = ConfirmDelete(loeschen, d, auftrag, onReload),
                    ) { Text(I18n.t("drivers_delete_forever"), color = MaterialTheme.colorScheme.error) }
                },
                dismissButton = {
                    TextButton(onClick = ClearDeletion(loeschen)) { Text(I18n.t("common_cancel")) }
                },
            )
        }
    }
}

/**
 * Führt eine Archiv-Aktion im Bereich [Aufgaben.bereich] aus; nur das Ergebnis
 * kehrt auf den Hauptfaden zurück.
 */
internal fun fuehreAus(auftrag: Schreibauftrag, onReload: () -> Unit, aktion: () -> Kader.Fehler?) {
    // When starte refuses, nothing is launched and onReload is never called, so a second click
    // while busy has no effect.
    if (!auftrag.starte(listOf("seite"))) return // läuft schon – nicht doppelt ausführen
    Aufgaben.bereich.launch {
        // runCatching, damit auch eine Ausnahme als Fehler gemeldet wird und der Auftrag endet.
        val fehler = runCatching { aktion() }.getOrElse { Kader.Fehler("sync.live_fail") }
        // The result is handled on the main thread. beende runs on every path after a successful
        // starte, including a caught exception, so busy cannot stay set and lock all buttons.
        withContext(Dispatchers.Main) {
            // On success both arguments are null. On failure they carry the message key and
            // argument, including the fallback key after an exception.
            auftrag.beende(fehler?.meldungKey, fehler?.arg)
            // Only a successful action reloads the fleet; after a failure the shown data stays as
            // it was and only the message changes.
            if (fehler == null) {
                onReload()
            }
        }
    }
}
