/*
 * Renders the scrollable form body of the vehicle dialog as one composable that keeps no form
 * state of its own. Each editable value arrives as a Feld whose wert is shown and whose changes go
 * back through tippe or a handler object. The enlarged-image, GoBD-confirmation and
 * archive-confirmation flags are MutableState objects held by the caller and only written here, so
 * the caller decides when the matching dialogs open. Sections tied to an existing vehicle (images,
 * learned factor, tyre sets) appear only when basis is non-null, and the tax-regime picker appears
 * only while gobdEffektiv is true.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.TaxRegimes
import com.miritra.bordlog.desktop.data.Units
import com.miritra.bordlog.desktop.data.Vehicle
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Body des Fahrzeug-Bearbeiten-Dialogs.
 *
 * Enthält einen scrollbaren Bereich mit Bildern (nur beim Bearbeiten), Kennzeichen,
 * Name, Kraftstoff, Tacho, Korrekturfaktor, Bordtaster, Reifensätzen,
 * Fahrerzuweisung, GoBD-Schalter, Steuerregime (nur bei aktivem GoBD) und
 * optional dem Archivieren-Button.
 *
 * @param basis        Ursprungs-Fahrzeug; null im Anlegen-Fall.
 * @param fleet        aktuelle Flotte (für Fahrerliste + Reifen-Anzeige).
 * @param meldung      aktueller Meldungstext für [DialogMeldung].
 * @param gross        Zustand der Bild-Großansicht.
 * @param gobdWarnung  Zustand der GoBD-Rückfrage.
 * @param archivFrage  Zustand der Archivieren-Rückfrage.
 * @param onArchive    null versteckt den Archivieren-Button.
 */
@Composable
internal fun VehicleEditDialogContent(
    rollen: ScrollState,
    meldung: String?,
    basis: Vehicle?,
    fleet: Fleet,
    busy: Boolean,
    onBild: (String, File) -> Unit,
    kennzeichen: Feld<String>,
    name: Feld<String>,
    kraftstoff: Feld<String>,
    tacho: Feld<String>,
    faktor: Feld<String>,
    bt: Feld<String>,
    fahrer: Feld<Set<String>>,
    gobdAn: Feld<Boolean>,
    regime: Feld<String>,
    gross: MutableState<Triple<String, File, String>?>,
    /** Reifensatz-Historie öffnen. */
    onReifen: () -> Unit,
    warAus: Boolean,
    /** Effektiver GoBD-Wert (sichtbar). */
    gobdEffektiv: Boolean,
    gobdWarnung: MutableState<Boolean>,
    archivFrage: MutableState<Boolean>,
    onArchive: (() -> Unit)?,
) {
    // The scroll state comes from the caller, so the scroll position lives outside this body.
    // widthIn caps the form at 560 dp, and spacedBy puts a 10 dp gap between all children.
    Column(
        modifier = Modifier
            .verticalScroll(rollen)
            .widthIn(max = 560.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // DialogMeldung gets meldung as is, null included, and is the first child of the scrolling
        // column.
        DialogMeldung(meldung)

        // Bild-Bereich nur beim Bearbeiten; Fahrzeugbild oben in voller Breite.
        if (basis != null) {
            // Only the main photo passes gross = true. Its onGross is remembered without keys and
            // writes a Triple of title, chosen file and the property name photoRemotePath into the
            // shared gross state. The front and back fields write to the same state through their
            // own handler objects.
            BildFeld(
                titel = I18n.t("med.photo"),
                remotePath = basis.photoRemotePath,
                receiptsFolder = fleet.receiptsFolder,
                gross = true,
                busy = busy,
                onGross = remember { { d: File -> gross.value = Triple(I18n.t("med.photo"), d, "photoRemotePath") } },
                onWaehlen = remember(onBild) { FotoSelectedHandler(onBild) },
            )
            Text(I18n.t("veh_reg_doc"), color = fgMuted, style = MaterialTheme.typography.labelSmall)
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both document images get weight 1f, so the row splits its width evenly between
                // front and back.
                Box(modifier = Modifier.weight(1f)) {
                    BildFeld(
                        titel = I18n.t("med.front"),
                        remotePath = basis.regFrontRemotePath,
                        receiptsFolder = fleet.receiptsFolder,
                        busy = busy,
                        onGross = remember { GrossFrontPickedHandler(gross) },
                        onWaehlen = remember(onBild) { FrontFotoHandler(onBild) },
                    )
                }
                Box(modifier = Modifier.weight(1f)) {
                    BildFeld(
                        titel = I18n.t("med.back"),
                        remotePath = basis.regBackRemotePath,
                        receiptsFolder = fleet.receiptsFolder,
                        busy = busy,
                        onGross = remember { GrossBackPickedHandler(gross) },
                        onWaehlen = remember(onBild) { BackFotoHandler(onBild) },
                    )
                }
            }
        }

        // Each text field's change callback is remembered with its Feld as key, so a new handler
        // is built only when the caller passes a different Feld instance.
        OutlinedTextField(
            value = kennzeichen.wert,
            onValueChange = remember(kennzeichen) { KennzeichenHandler(kennzeichen) },
            label = { Text(I18n.t("veh_plate")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = name.wert,
            onValueChange = remember(name) { NameHandler(name) },
            label = { Text(I18n.t("veh_model")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Each fuel name serves as both option key and label. A blank kraftstoff shows as "—"
        // instead of an empty selection.
        AuswahlFeld(
            label = I18n.t("veh_fuel"),
            optionen = listOf("Diesel", "Benzin", "Strom", "Erdgas", "Hybrid").map { it to it },
            aktuell = kraftstoff.wert.ifBlank { "—" },
            onSelect = remember(kraftstoff) { KraftstoffHandler(kraftstoff) },
        )
        // The label is formatted with the distance label from Units.fmt, so it follows the
        // configured unit.
        OutlinedTextField(
            value = tacho.wert,
            onValueChange = remember(tacho) { TachoHandler(tacho) },
            label = { Text(I18n.f("veh_mileage", Units.fmt.distanceLabel)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // Korrekturfaktor steht direkt unter dem Tacho-Feld.
        Text(I18n.t("veh_factor_title"), color = fgMuted, style = MaterialTheme.typography.labelSmall)
        if (basis != null) {
            // Formats the learned factor to three decimals in the locale from Units.fmt, then
            // strips trailing zeros and any leftover separator. With a comma locale, 1.250 becomes
            // "1,25" and 1.000 becomes "1". 10.000 becomes "10", because zero trimming stops at
            // the separator.
            val gemerkt = "%.3f".format(Units.fmt.loc, basis.correctionFactor)
                .trimEnd('0').trimEnd('.', ',')
            // Below five samples the pending note is appended to the auto text: with 3 samples it
            // shows, with 5 it does not.
            val noch = basis.factorSamples < 5
            Text(
                I18n.f("veh_factor_auto", gemerkt, basis.factorSamples) +
                    if (noch) I18n.t("veh_factor_pending") else "",
                color = fgMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        val fRaw = faktor.wert
        // A comma is accepted as decimal separator by swapping it for a dot before parsing, so
        // "1,15" and "1.15" both give 1.15.
        val frueck = fRaw.replace(',', '.').toDoubleOrNull()
        // A blank field is never an error. Otherwise, unparsable text or a value outside 0.5 to
        // 2.0 is an error, with both bounds allowed: "2,0" passes, while "2,01" and "abc" fail.
        // The flag only drives isError and the hint below, and every keystroke is still passed to
        // tippe.
        val faktorungueltig = fRaw.isNotBlank() && (frueck == null || frueck < 0.5 || frueck > 2.0)
        OutlinedTextField(
            value = fRaw,
            onValueChange = remember(faktor) { { faktor.tippe(it) } },
            label = { Text(I18n.t("veh_factor_manual_label")) },
            isError = faktorungueltig,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        if (faktorungueltig) {
            Text(
                I18n.t("veh_factor_invalid"),
                color = danger,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        OutlinedTextField(
            value = bt.wert,
            onValueChange = remember(bt) { { bt.tippe(it) } },
            label = { Text(I18n.t("veh.bt")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // Reifensätze des Fahrzeugs: aktuell montierter Satz, darunter die
        // früheren Sätze und ein Button zur Reifensatz-Historie.
        // Nur beim Bearbeiten sichtbar.
        if (basis != null) {
            Text(
                I18n.t("tyres_section"),
                color = fgMuted,
                style = MaterialTheme.typography.labelSmall,
            )
            val mineSaetze = fleet.tyreSets.filter { it.vehicleUuid == basis.uuid }
                .sortedWith(TyreSetMountedAtDescending())
            // Only the newest set marked montiert is shown as mounted. Any further mounted sets
            // appear in neither the active line nor the history below.
            val aktiv = mineSaetze.firstOrNull { it.montiert }
            if (aktiv == null) {
                Text(I18n.t("tyres_none"), color = fgMuted, style = MaterialTheme.typography.bodySmall)
            } else {
                // An unnamed set falls back to the localized label of its kind via artSchluessel.
                Text(
                    aktiv.name.ifBlank { I18n.t(artSchluessel(aktiv.kind)) },
                    color = fgPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Front and rear sizes are deduplicated, so equal sizes print once. If both are
                // null, the size part and its separator are left out.
                val groessen = listOfNotNull(aktiv.sizeFront, aktiv.sizeRear)
                    .distinct().joinToString(" · ")
                // mountedAt is read as milliseconds by Date and shown as day.month.year.
                val seit = SimpleDateFormat("dd.MM.yyyy").format(Date(aktiv.mountedAt))
                Text(
                    I18n.t(artSchluessel(aktiv.kind))
                        + "  ·  " + I18n.f("tyres_since", seit)
                        + (if (groessen.isBlank()) "" else "  ·  " + groessen),
                    color = fgMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Frühere Sätze als kompakte Subzeilen ("· Name (bis Datum)")
            mineSaetze.filter { !it.montiert }
                .sortedByDescending { it.removedAt ?: it.mountedAt }
                .forEach { old ->
                    val bis = SimpleDateFormat("dd.MM.yyyy")
                        .format(Date(old.removedAt ?: old.mountedAt))
                    // Unmounted sets are listed newest first by removedAt, falling back to
                    // mountedAt when removedAt is null. The same fallback supplies the date shown
                    // as the end date.
                    Text(
                        "· " + old.name.ifBlank { I18n.t(artSchluessel(old.kind)) } +
                            " (" + I18n.f("tyres_until", bis) + ")",
                        color = fgMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            // Forwards to the caller's onReifen and is disabled while busy, like the archive
            // button.
            OutlinedButton(
                onClick = remember(onReifen) { { onReifen() } },
                enabled = !busy,
            ) { Text(I18n.t("tyres_change")) }
        }

        // Fahrer-Auswahl: Toggle pro aktivem Fahrer. Nur anzeigen, wenn
        // mindestens ein aktiver Fahrer existiert — sonst nichts zu wählen.
        val kader = fleet.drivers.filter { it.archivedAt == null }
        if (kader.isNotEmpty()) {
            Text(I18n.t("drivers_title"), color = fgMuted, style = MaterialTheme.typography.labelSmall)
            kader.forEach { d ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Checking adds the driver's uuid to the set and unchecking removes it, so
                    // repeated toggles never duplicate an entry. The lambda is remembered with
                    // both fahrer and the driver as keys, so each row keeps its own callback.
                    Checkbox(
                        checked = d.uuid in fahrer.wert,
                        onCheckedChange = remember(fahrer, d) {
                            { an -> fahrer.tippe(if (an) fahrer.wert + d.uuid else fahrer.wert - d.uuid) }
                        },
                    )
                    Text(d.name, color = fgSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // GoBD-Sektion: Switch + Erklärtext.
        Text(
            I18n.t("veh_gobd_section"),
            color = fgMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The switch shows gobdEffektiv, not gobdAn.wert, and cannot be operated while warAus
            // is true. Changes go to GobdToggleHandler, which receives both the gobdAn field and
            // the gobdWarnung state.
            Switch(
                checked = gobdEffektiv,
                enabled = !warAus,
                onCheckedChange = remember(gobdAn) { GobdToggleHandler(gobdAn, gobdWarnung) },
            )
            Column {
                // Title and hint both depend on gobdEffektiv, so they match the switch position.
                Text(
                    I18n.t(if (gobdEffektiv) "veh_gobd_on" else "veh_gobd_off"),
                    color = fgPrimary, style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    I18n.t(if (gobdEffektiv) "veh_gobd_on_hint" else "veh_gobd_off_hint"),
                    color = fgMuted, style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Shown exactly when the switch above is disabled, in the warn color.
        if (warAus) {
            Text(
                I18n.t("veh_gobd_reenable_blocked"),
                color = warn, style = MaterialTheme.typography.bodySmall,
            )
        }
        // Steuerregime-Auswahl (nur sichtbar bei gobdEffektiv).
        if (gobdEffektiv) {
            Text(
                I18n.t("veh_regime_section"),
                color = fgMuted, style = MaterialTheme.typography.labelSmall,
            )
            // Options pair each regime code as key with a label of code and local name. A blank
            // regime shows as "—".
            AuswahlFeld(
                label = I18n.t("veh_regime_pick"),
                optionen = TaxRegimes.ALL.map { it.code to "${it.code} · ${it.localName}" },
                aktuell = regime.wert.ifBlank { "—" },
                onSelect = remember(regime) { RegimeChangeHandler(regime) },
            )
            // Hinweistext: recognized vs. unrecognized
            val aktuellRegime = TaxRegimes.of(regime.wert)
            // No hint appears when TaxRegimes.of yields null for the current value. Otherwise,
            // recognized regimes get a muted note and others get a note in the warn color.
            if (aktuellRegime != null) {
                Text(
                    if (aktuellRegime.recognized)
                        I18n.f("veh_regime_recognized", aktuellRegime.code)
                    else
                        I18n.f("veh_regime_not_recognized", aktuellRegime.code),
                    color = if (aktuellRegime.recognized) fgMuted else warn,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // onArchive is only tested for null here: its presence decides whether the button exists,
        // while the click goes to ArchivFrageOpenHandler with archivFrage.
        if (onArchive != null) {
            // Archivieren öffnet zunächst die Rückfrage.
            TextButton(onClick = remember { ArchivFrageOpenHandler(archivFrage) }, enabled = !busy) {
                Text(I18n.t("veh_archive"), color = fgMuted)
            }
        }
    }
}
