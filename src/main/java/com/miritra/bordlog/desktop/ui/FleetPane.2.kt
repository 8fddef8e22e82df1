package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Units
import com.miritra.bordlog.desktop.data.Vehicle
import java.io.File

/**
 * Edit dialog for an existing vehicle, or a new one when basis is null. onSave arguments in order:
 * numberplate, name, fuel type, parsed mileage, mileage-changed flag, raw factor text, MAC, driver
 * ids, drivers-changed flag, effective GoBD flag, regime.
 */
@Composable
private fun VehicleEditDialog(
    basis: Vehicle?,
    istNeu: Boolean,
    fleet: Fleet,
    meldung: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, String, String, Long, Boolean, String, String, Set<String>, Boolean, Boolean, String) -> Unit,
    onArchive: (() -> Unit)?,
    onBild: (kind: String, datei: File) -> Unit,
    onGedreht: (kind: String, dateName: String, bild: java.awt.image.BufferedImage) -> Unit,
    onReifen: (() -> Unit)?,
) {
    // ── lokale Editier-Felder, gefüllt aus dem Fahrzeug (oder leer bei „neu") ──
    val didNr = folgend(basis?.uuid, basis?.numberplate ?: "")
    val name = folgend(basis?.uuid, basis?.name ?: "")
    val kraftstoff = folgend(basis?.uuid, basis?.fueltype ?: "")
    val kmStand = folgend(basis?.uuid, Units.fmt.odometerNum(basis?.currentMileage ?: 0L))
    // Three decimals in the display locale, then trailing zeros and the separator are stripped:
    // 1.25 becomes "1.25", 2.0 becomes "2", and with a comma locale 1.5 becomes "1,5". A missing
    // factor gives "".
    val faktor = folgend(basis?.uuid,
        basis?.manualCorrectionFactor?.let { "%.3f".format(Units.fmt.loc, it).trimEnd('0').trimEnd('.', ',') } ?: "")
    val macStand = folgend(basis?.uuid, basis?.btMac ?: "")
    // The baseline for the drivers-changed flag. It is recomputed only when the stored JSON text
    // changes. Null becomes "[]", and malformed JSON or a non-string entry yields an empty set
    // instead of throwing.
    val fahrerFrisch = remember(basis?.allowedDriverUuids) {
        runCatching { val arr = org.json.JSONArray(basis?.allowedDriverUuids ?: "[]")
            (0 until arr.length()).map { arr.getString(it) }.toSet() }.getOrDefault(emptySet())
    }
    val fahrerIds = folgend(basis?.uuid, fahrerFrisch)
    var foto by remember { mutableStateOf<Triple<String, File, String>?>(null) } // (Titel, Datei, Feld)

    // Ausgetragene Fahrzeuge: GoBD-Übertragung ist immer aus.
    val ausgetragen = basis?.gobdDisabledAt != null
    val gobdAktiv = folgend(basis?.uuid, !ausgetragen)
    // An archived vehicle always saves false here, whatever state the toggle holds.
    val gobdEffektiv = gobdAktiv.wert && !ausgetragen
    val regime = folgend(basis?.uuid, basis?.taxRegime ?: "")
    var gobdBestaetigen by remember { mutableStateOf(false) }
    var archivBestaetigen by remember { mutableStateOf(false) }

    // Bei einer neuen Meldung nach oben rollen, damit sie sichtbar wird.
    val scroll = rememberScrollState()
    // Keyed on the text, so the same message arriving twice does not scroll again.
    LaunchedEffect(meldung) { if (meldung.isNotBlank()) scroll.animateScrollTo(0) }

    // Geänderte Bildpfade: offene Vollansicht schließen.
    LaunchedEffect(basis?.photoRemotePath, basis?.regFrontRemotePath, basis?.regBackRemotePath) {
        // A changed image path means the open viewer may show a stale file, so it is closed.
        foto = null
    }
    // Outside clicks and Escape are ignored while busy, so the dialog cannot close during a save.
    val dismiss = remember(busy, onDismiss) { { if (!busy) onDismiss() } }

    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                onSave(didNr.wert, name.wert, kraftstoff.wert, Units.parseOdometerNum(kmStand.wert),
                    Units.parseOdometerNum(kmStand.wert) != basis?.currentMileage,
                    faktor.wert,
                    macStand.wert,
                    fahrerIds.wert, fahrerIds.wert != fahrerFrisch, gobdEffektiv, regime.wert)
            }) {
                if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text(T.tx(RK.Common.actionSave))
            }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text(T.tx(RK.Common.actionCancel)) } },
        title = { Text(if (istNeu) T.tx(RK.Vehicle.titleNew) else T.tx(RK.Vehicle.titleEdit)) },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (!meldung.isNullOrBlank()) Text(meldung, style = BodySmall)

                if (basis != null) TachoDocCards(basis, busy, onBild)
                if (basis == null) FirstCaptureCard(basis, busy, onBild, onReifen, foto)

                OutlinedTextField(didNr.wert, { didNr.wert = it }, label = { Text(T.tx(RK.Vehicle.vehicleName)) },
                    singleLine = true, enabled = !busy, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(name.wert, { name.wert = it }, label = { Text(T.tx(RK.Vehicle.customName)) },
                    singleLine = true, enabled = !busy, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(kraftstoff.wert, { kraftstoff.wert = it }, label = { Text(T.tx(RK.Vehicle.fuelType)) },
                    singleLine = true, enabled = !busy, modifier = Modifier.fillMaxWidth())

                OutlinedTextField(kmStand.wert, { kmStand.wert = it },
                    label = { Text(T.tx(RK.Odometer.fieldStartTitle) + " · " + Units.label.mileageWord) },
                    supportingText = { Text(T.tx(RK.Odometer.correctionHelp), style = BodySmall) },
                    singleLine = true, enabled = !busy, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))

                // Korrektur-Faktor
                OutlinedTextField(faktor.wert, { faktor.wert = it },
                    label = { Text(T.tx(RK.Vehicle.correctionFactor)) },
                    supportingText = { Text(T.tx(RK.Vehicle.correctionFactorHelp), style = BodySmall) },
                    singleLine = true, enabled = !busy, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))

                // BT-OBD-Adapter MAC
                OutlinedTextField(macStand.wert, { macStand.wert = it },
                    label = { Text(T.tx(RK.Obd.btMac)) },
                    singleLine = true, enabled = !busy, modifier = Modifier.fillMaxWidth())

                // Fahrer-Zuordnung
                Text(T.tx(RK.Vehicle.allowedDrivers), style = BodyLarge)
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    fleet.drivers.forEach { d ->
                        val an = d.cardUuid in fahrerIds.wert
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // Membership is keyed by cardUuid. The new set replaces the old one so
                            // that state observers recompose.
                            Checkbox(checked = an, onCheckedChange = {
                                fahrerIds.wert = if (an) fahrerIds.wert - d.cardUuid else fahrerIds.wert + d.cardUuid
                            }, enabled = !busy)
                            // Falls back to the card id when both names are null or blank.
                            Text(listOfNotNull(d.firstName, d.lastName).joinToString(" ").ifBlank { d.cardUuid }, style = BodyMedium)
                        }
                    }
                    // Shown instead of an empty list so the section is not left blank.
                    if (fleet.drivers.isEmpty()) Text(T.tx(RK.Vehicle.allowedDriversEmpty), style = BodySmall, color = muted)
                }

                // GoBD-Übertragung: Einschalten erst nach Bestätigung im Warn-Dialog
                if (!ausgetragen) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Switching on only opens the warning, and gobdAktiv stays false until it
                        // is confirmed. Switching off applies at once.
                        Switch(checked = gobdEffektiv, onCheckedChange = { an ->
                            if (an) gobdBestaetigen = true else gobdAktiv.wert = false
                        }, enabled = !busy)
                        Text(T.tx(RK.Tax.onlineWarnTitle), style = BodyMedium)
                    }
                }

                // Steuer-Regime; nicht für ausgetragene Fahrzeuge.
                if (!ausgetragen && Build.REGIONAL) {
                        Text(T.tx(RK.Tax.regime), style = BodyLarge)
                        Text(T.tx(RK.Tax.regimeHelp), style = BodySmall)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Only these two regimes are offered. A stored value that matches
                            // neither, including "", shows no selection and is saved as it is
                            // unless a button is clicked.
                            listOf(TaxRegime.REGEL, TaxRegime.PAUSCHALE).forEach { r ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    RadioButton(
                                        selected = regime.wert == r,
                                        onClick = { regime.wert = r },
                                        enabled = !busy,
                                    )
                                    Text(if (r == TaxRegime.REGEL) T.tx(RK.Tax.regime1Percent) else T.tx(RK.Tax.regime02Percent), style = BodyMedium)
                                }
                            }
                        }
                }

                // ── Reifenwechsel ──
                if (basis != null && onReifen != null) {
                        TextButton(onReifen, enabled = !busy) { Text(T.tx(RK.Tyre.title)) }
                }

                // ── Fahrzeug archivieren ──
                if (!ausgetragen && onArchive != null) {
                        Spacer(Modifier.height(8.dp))
                        TextButton(onClick = { archivBestaetigen = true }, enabled = !busy) {
                            Text(T.tx(RK.Fleet.archiveButton), style = BodyLarge)
                        }
                }
            }
        },
    )

    // Vollansicht eines Bildes über der Bearbeitungsmaske; Schließen kehrt zur Maske zurück.
    foto?.let { (titel, datei, feld) ->
                val schliessen = remember { { foto = null } }
                // Drehen nur am gespeicherten Fahrzeug und nicht während busy.
                val drehen = if (basis != null && !busy) remember(onGedreht, basis, feld) {
                    { bild: java.awt.image.BufferedImage -> onGedreht(feld, basis.uuid, bild); foto = null }
                } else null
                // Rotating is offered only for a saved vehicle and not while busy. After a
                // rotation the viewer closes.
                BildViewer(titel, datei, schliessen, drehen)
    }

    // Bestätigung vor dem Archivieren des Fahrzeugs.
    if (archivBestaetigen && onArchive != null) {
        // Confirming calls onArchive before hiding the prompt. This button has no busy guard.
        val schliessen = remember { { archivBestaetigen = false } }
        AlertDialog(onDismissRequest = schliessen,
            title = { Text(T.tx(RK.Fleet.archiveConfirmTitle, "name" to didNr.wert)) },
            text = { Text(T.tx(RK.Fleet.archiveConfirmText), style = BodyMedium) },
            confirmButton = {
                TextButton({ onArchive.invoke(); archivBestaetigen = false }) { Text(T.tx(RK.Fleet.archiveButton), color = ErrorCrimson) }
            },
            dismissButton = { TextButton({ archivBestaetigen = false }) { Text(T.tx(RK.Common.actionCancel)) } },
        )
    }

    // Warnung vor dem Einschalten der GoBD-Übertragung; erst die Bestätigung schaltet sie ein.
    if (gobdBestaetigen) {
        val schliessen = remember { { gobdBestaetigen = false } }
        AlertDialog(onDismissRequest = schliessen,
            title = { Text(T.tx(RK.Tax.onlineWarnTitle)) },
            text = { Text(T.tx(RK.Tax.onlineWarnText), style = BodyMedium) },
            confirmButton = {
                TextButton({ gobdAktiv.wert = true; gobdBestaetigen = false }) { Text(T.tx(RK.Tax.onlineWarnConfirm)) }
            },
            dismissButton = { TextButton({ gobdBestaetigen = false }) { Text(T.tx(RK.Common.actionCancel)) } },
        )
    }
}
