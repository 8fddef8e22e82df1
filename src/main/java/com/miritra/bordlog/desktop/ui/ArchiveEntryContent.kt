/*
 * Renders the card row for one archived vehicle: its numberplate and a localized archive hint on
 * the left, then an export button and a restore button on the right. All data and callbacks come
 * in through the constructor, and Content reads them each time it composes. The restore button
 * hands Kader.holeFahrzeugAusArchiv for the vehicle's uuid to auftrag.fuehreAus, with onReload as
 * the callback to run when done.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Kader
import com.miritra.bordlog.desktop.data.Vehicle

/** Inhalt der Karte eines archivierten Fahrzeugs. */
internal class ArchiveEntryContent(
    private val fleet: Fleet,
    private val vehicle: Vehicle,
    private val busy: Boolean,
    private val onReload: () -> Unit,
    private val expMeldung: MutableState<Pair<String, Boolean>?>,
    private val auftrag: Schreibauftrag,
) {

    @Composable
    fun ColumnScope.Content() {
        Row(
            Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With weight(1f), the text column takes all the width the buttons leave, which pushes
            // both buttons to the row's right end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text(vehicle.numberplate, color = fgMuted,
                    style = MaterialTheme.typography.titleMedium)
                // The hint text comes from the I18n key rather than a fixed string, so it follows
                // the current language.
                Text(I18n.t("fleet_archive_hint"),
                    color = fgMuted,
                    style = MaterialTheme.typography.bodySmall)
            }
            // The export result goes into expMeldung for the caller to show, and the button is
            // disabled while busy.
            FahrtenbuchExportKnopf(fleet, vehicle, null, enabled = !busy,
                onErgebnis = { expMeldung.value = it })
            // This spacer puts an 8 dp gap between the export button and the restore button.
            Spacer(Modifier.width(8.dp))
            // The first argument (onReload) is the completion callback, and the trailing lambda is
            // the restore action; both buttons are disabled while busy.
            OutlinedButton(
                onClick = { auftrag.fuehreAus(onReload) { Kader.holeFahrzeugAusArchiv(vehicle.uuid) } },
                enabled = !busy) {
                ArchiveButtonLabel()
            }
        }
    }
}

/** Beschriftung des Knopfs, der ein Fahrzeug aus dem Archiv holt. */
@Composable
private fun ArchiveButtonLabel() = Text(I18n.t("fleet_from_archive"))
