/*
 * Renders the fleet screen: active vehicles filtered by a search text and a GoBD switch and sorted
 * by a chosen key, then parked vehicles with restore, archive and delete actions. FleetPane keeps
 * all screen state in remembered MutableStates and opens three dialogs from it: the vehicle edit
 * dialog, the tyre-change dialog and a delete confirmation. Every write goes through fuehreAus. It
 * checks the shared Schreibauftrag for "fuhrpark" first, runs the action on a background scope,
 * ends the auftrag with any error and then calls onReload. Message lookups pass a window key
 * ("seite", "fahrzeug:…", "reifen:…") and the list of open windows. BildFeld and the file helpers
 * fetch, pick and copy vehicle images.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.miritra.bordlog.desktop.data.Aufgaben
import com.miritra.bordlog.desktop.data.ErrorLog
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Kader
import com.miritra.bordlog.desktop.data.Medien
import com.miritra.bordlog.desktop.data.Units
import com.miritra.bordlog.desktop.data.Vehicle
import com.miritra.bordlog.desktop.ui.I18n.t
import java.awt.FileDialog
import java.awt.Frame
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Fuhrpark: aktive Fahrzeuge suchbar & sortierbar, stillgelegte darunter;
 *  anlegen und bearbeiten im Dialog, von dort aus auch der
 *  Reifenwechsel-Dialog. [onReload] lädt nach Änderungen neu. */
@Composable
fun FleetPane(fleet: Fleet?, onReload: () -> Unit) {
    // With no fleet only the titled, empty section card is drawn. Returning here means none of the
    // remember calls below runs until a fleet exists.
    if (fleet == null) {
        SectionCard(t("fleet_title"), Modifier.fillMaxWidth()) {}
        return
    }
    // One auftrag per screen key. Its laeuft flag is read once per composition as busy, which
    // disables every write button and dialog action below while a write is running.
    val auftrag = remember { Auftraege.fuer("fuhrpark") }
    val busy = auftrag.laeuft
    // suche is a delegated var. The other screen fields stay MutableState objects because they are
    // handed on as states to helpers such as FleetPaneFilterRow and the action classes.
    var suche by remember { mutableStateOf("") }
    val nurOhneGobd = remember { mutableStateOf(false) }
    val sortierung = remember { mutableStateOf("plate") }
    val reifenFuer = remember { mutableStateOf<Vehicle?>(null) }
    // Edit-Ziel: Fahrzeug = bearbeiten, NEUES_FAHRZEUG = neu anlegen; zweiter Wert: neu.
    val bearbeiten = remember { mutableStateOf<Pair<Vehicle, Boolean>?>(null) }
    val loeschen = remember { mutableStateOf<Vehicle?>(null) }
    // The run counter is part of the new-vehicle window key. Distinct values give distinct keys,
    // e.g. 2 gives "fahrzeug:neu-2".
    val neuLauf = remember { mutableStateOf(0) }

    // Existing vehicles are keyed by uuid, e.g. "fahrzeug:<uuid>", and a new one by the run
    // counter, e.g. "fahrzeug:neu-0". The value is null while no edit dialog is open.
    val fensterFahrzeug = bearbeiten.value?.let { (v, neu) -> "fahrzeug:${if (neu) "neu-${neuLauf.value}" else v.uuid}" }
    // The order is tyre dialog, vehicle dialog, page. "seite" is always present. The same list
    // goes to the message lookups and to every write, so the auftrag knows which windows were open
    // when a write started.
    val offeneFenster = buildList {
        reifenFuer.value?.let { add("reifen:${it.uuid}") }
        fensterFahrzeug?.let { add(it) }
        add("seite")
    }
    // Each dialog's message is looked up only while that dialog is open. A closed dialog yields
    // null, and the lookup is not made at all.
    val meldungReifen = reifenFuer.value?.let { auftrag.textFuer("reifen:${it.uuid}", offeneFenster) }
    val meldungFahrzeug = fensterFahrzeug?.let { auftrag.textFuer(it, offeneFenster) }
    val meldungSeite = auftrag.textFuer("seite", offeneFenster)
    // Keyed on Unit, so verwerfeGesehene runs once when the screen enters composition and not on
    // later recompositions.
    LaunchedEffect(Unit) { auftrag.verwerfeGesehene() }
    // Angezeigte Meldung beim Verschwinden als gesehen markieren.
    val irgendeineMeldung = meldungReifen ?: meldungFahrzeug ?: meldungSeite
    // The priority is tyre dialog, then vehicle dialog, then page. Because the effect is keyed on
    // the shown text, a change of message disposes the effect that was set up for the previous
    // text.
    DisposableEffect(irgendeineMeldung) { AuftragDisposeEffect(irgendeineMeldung, auftrag) }

    // Only vehicles without archivedAt are listed. The search is case-insensitive over plate, name
    // and fuel type, and a blank search matches all. The filter hides GoBD vehicles only while
    // it is set.
    val aktive = fleet.vehicles
        .filter { it.archivedAt == null }
        .filter {
            // contains(…, true) ignores case, so a search of "b-1" matches plate "B-123". A null
            // fuel type counts as no match rather than failing.
            suche.isBlank() || it.numberplate.contains(suche, true) ||
                it.name.contains(suche, true) ||
                (it.fueltype?.contains(suche, true) == true)
        }
        .filter { !nurOhneGobd.value || !it.isGobd }
        .let { sortiere(it, sortierung.value) }
    // Parked vehicles are chosen by isArchived && !isInArchive, not by archivedAt. The search and
    // the GoBD filter do not apply here; only the chosen sort does.
    val stillgelegt = sortiere(fleet.vehicles.filter { it.isArchived && !it.isInArchive }, sortierung.value)

    // This single scroll state is shared by MitLeiste and the column. SCROLL_RAND pads the
    // column's end edge.
    val scroll = rememberScrollState()
    MitLeiste(scroll) {
    // The column is capped at 720dp wide and fills the height so that it can scroll.
    Column(
        modifier = Modifier.widthIn(max = 720.dp).fillMaxHeight()
            .verticalScroll(scroll).padding(end = SCROLL_RAND),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Page-level messages appear above the search field. They are looked up for "seite"
        // against the open-window list.
        meldungSeite?.let { Text(it, color = Warn, style = MaterialTheme.typography.bodySmall) }
        OutlinedTextField(
            value = suche, onValueChange = { suche = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text(t("veh.suche")) }, singleLine = true,
        )

        // The filter row receives the MutableStates themselves, not their values, so it can change
        // the GoBD filter, the sort, the run counter and the edit target.
        SteuerZeile { FleetPaneFilterRow(busy, nurOhneGobd, sortierung, neuLauf, bearbeiten) }

        // This check uses the whole vehicle list, not the filtered one. A search with no hits
        // therefore shows no hint, only an empty list.
        if (fleet.vehicles.isEmpty()) SectionCard(t("fleet_empty_title"), Modifier.fillMaxWidth()) {
            Text(t("fleet_empty_sub"), color = FgMuted, style = MaterialTheme.typography.bodySmall)
        } else if (fleet.vehicles.none { it.archivedAt == null }) {
            // Shown when vehicles exist but every one has archivedAt set.
            Text(t("fleet_no_active_hint"), color = Warn, style = MaterialTheme.typography.bodySmall)
        }

        // Clicking a card goes through FleetPaneEditAction, which gets busy, the vehicle and the
        // edit-target state. FleetPaneCardContent(v) returns the card body, which is invoked with
        // the card's ColumnScope.
        aktive.forEach { v ->
            Card(
                onClick = FleetPaneEditAction(busy, v, bearbeiten),
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = BgCard),
            ) { FleetPaneCardContent(v)(this) }
        }

        if (stillgelegt.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(t("fleet_archived_section"), color = FgMuted, style = MaterialTheme.typography.labelSmall)
            // A parked vehicle counts as used when its uuid is among the fleet's trip vehicles or
            // on any refuelling. The used flag picks the hint text and hides the delete-forever
            // button.
            stillgelegt.forEach { v ->
                val benutzt = fleet.alleFahrtFahrzeuge.contains(v.uuid) ||
                    fleet.refuelings.any { it.vehicleUuid == v.uuid }
                Card(
                    onClick = FleetPaneEditAction(busy, v, bearbeiten),
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = BgCard),
                ) {
                    Column(Modifier.fillMaxWidth().padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(v.numberplate, color = FgMuted, fontWeight = FontWeight.Bold)
                            // The hint key depends on the used flag: "fleet_archived_hint" when
                            // the vehicle has data, "fleet_archived_hint_nodata" otherwise.
                            Text(
                                "  ·  ${t(if (benutzt) "fleet_archived_hint" else "fleet_archived_hint_nodata")}",
                                color = FgMuted, style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Row(
                            Modifier.fillMaxWidth().padding(top = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Restoring gets the same auftrag, window list and reload callback as
                            // every other write on this screen, so it is gated the same way.
                            OutlinedButton(
                                onClick = FleetPaneNimmInBetriebAction(v, auftrag, offeneFenster, onReload),
                                enabled = !busy, modifier = Modifier.height(30.dp),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                            ) { Text(t("fleet_restore"), style = MaterialTheme.typography.bodySmall) }
                            // Archiving goes straight through fuehreAus with no onErfolg, so
                            // nothing beyond the reload happens on success.
                            OutlinedButton(
                                onClick = { fuehreAus(auftrag, offeneFenster, onReload, aktion = FleetPaneLegeInsArchivAction(v)) },
                                enabled = !busy, modifier = Modifier.height(30.dp),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                            ) { Text(t("fleet_to_archive"), style = MaterialTheme.typography.bodySmall) }
                            // The weighted box takes the remaining width and pushes the delete
                            // button to the right end of the row.
                            Box(Modifier.weight(1f))
                            // Only unused vehicles can be deleted. The button only sets the delete
                            // target; the write happens in the confirmation dialog below.
                            if (!benutzt) {
                                TextButton(onClick = SetDeleteTargetAction(v, loeschen), enabled = !busy,
                                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)) {
                                    Text(t("fleet_delete_forever"), color = Danger, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Anlegen/Bearbeiten-Dialog.
    bearbeiten.value?.let { (v, neu) ->
        val aktuell = if (neu) null else fleet.vehicles.firstOrNull { it.uuid == v.uuid } ?: v
        // An existing vehicle is looked up again by uuid on each composition, so the dialog sees
        // data loaded after a reload. If the vehicle is no longer in the fleet, the copy held in
        // the edit state is used. A new vehicle passes null as basis.
        VehicleEditDialog(
            basis = aktuell, istNeu = neu, fleet = fleet, meldung = meldungFahrzeug, busy = busy,
            onDismiss = ClearEditOnly(bearbeiten),
            onSave = SaveVehicleRun(bearbeiten, aktuell, auftrag, offeneFenster, onReload),
            // Stilllegen gibt es nur für noch nicht stillgelegte Fahrzeuge.
            onArchive = aktuell?.takeIf { it.archivedAt == null }
                ?.let { ParkVehicleRun(bearbeiten, it, auftrag, offeneFenster, onReload) },
            onBild = SetImageFileRun(aktuell, auftrag, offeneFenster, onReload),
            onGedreht = SetImageFromMemoryRun(auftrag, offeneFenster, onReload),
            onReifen = SelectTiresAction(aktuell, reifenFuer),
        )
    }

    // Reifen-Dialog; seine Meldungen erscheinen in ihm, solange er offen ist.
    reifenFuer.value?.let { v ->
        TyreChangeDialog(
            meldungReifen, busy,
            ClearTireSelectOnDismiss(reifenFuer),
        ) { art, name, vorn, hinten ->
            // The tyre dialog closes only when the change was stored.
            fuehreAus(auftrag, offeneFenster, onReload, ClearTireSelectOnConfirm(reifenFuer),
                ChangeTiresAction(v, art, name, vorn, hinten))
        }
    }

    // Löschen-Bestätigung.
    loeschen.value?.let { v ->
        AlertDialog(
            onDismissRequest = { setLoeschen(loeschen, null) },
            confirmButton = {
                Button(onClick = {
                    DeleteVehicleAction(v, auftrag, offeneFenster, onReload).invoke()
                    setLoeschen(loeschen, null)
                }) { Text(t("fleet_delete_forever")) }
            },
            dismissButton = { TextButton({ setLoeschen(loeschen, null) }) { Text(t("common_cancel")) } },
            title = {
                Text(I18n.f("fleet_delete_title", v.numberplate))
            },
            text = { Text(t("fleet_delete_text")) },
        )
    }
    } // MitLeiste
}

/** Platzhalter-Ziel für „neues Fahrzeug“: der Dialog legt ohne Basis an. */
internal val NEUES_FAHRZEUG = Vehicle(
    uuid = "", numberplate = "", name = "", fueltype = null, initialMileage = 0L, currentMileage = 0L,
    mileageCorrectedAt = 0L, taxRegime = null, gobdDisabledAt = null, archivedAt = null, updatedAt = 0L,
)

/**
 * Edit dialog for an existing vehicle, or a new one when basis is null. onSave arguments in order:
 * numberplate, name, fuel type, mileage in km, mileage-unchanged flag, raw factor text, MAC, driver
 * ids, drivers-changed flag, GoBD-off flag, regime.
 */
@Composable
private fun VehicleEditDialog(
    basis: Vehicle?,
    istNeu: Boolean,
    fleet: Fleet,
    meldung: String?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, String, String, Long, Boolean, String, String, Set<String>, Boolean, Boolean, String) -> Unit,
    onArchive: (() -> Unit)?,
    onBild: (feld: String, datei: File) -> Unit,
    onGedreht: (uuid: String, feld: String, bild: BufferedImage) -> Unit,
    onReifen: () -> Unit,
) {
    // ── lokale Editier-Felder, gefüllt aus dem Fahrzeug (oder leer bei „neu") ──
    val kennzeichen = folgend(basis?.uuid, basis?.numberplate ?: "")
    // Each field is keyed by the vehicle uuid through folgend. Opening another vehicle starts
    // fresh fields, and a new vehicle (uuid null) starts from empty strings.
    val name = folgend(basis?.uuid, basis?.name ?: "")
    val kraftstoff = folgend(basis?.uuid, basis?.fueltype ?: "")
    // The reading is shown as odometerNum text in the display unit. On save it is compared with
    // the same formatting of currentMileage to decide whether the reading was left unchanged.
    val tacho = folgend(basis?.uuid, Units.fmt.odometerNum(basis?.currentMileage ?: 0L))
    // Three decimals in the locale, then trailing zeros and the separator are trimmed: 1.05 →
    // "1.050" → "1.05"; 1.0 → "1.000" → "1." → "1". With a comma locale "1,000" also ends as "1".
    // No factor gives "".
    val faktor = folgend(basis?.uuid,
        basis?.manualCorrectionFactor?.let { "%.3f".format(Units.fmt.loc, it).trimEnd('0').trimEnd('.', ',') } ?: "")
    val bt = folgend(basis?.uuid, basis?.btMac ?: "")
    // allowedDriverUuids is parsed as a JSON array of strings, with null read as "[]". Any parse
    // error gives an empty set. The set is remembered per raw string and is also the baseline for
    // the drivers-changed flag passed to onSave.
    val fahrerFrisch = remember(basis?.allowedDriverUuids) {
        runCatching { val arr = org.json.JSONArray(basis?.allowedDriverUuids ?: "[]")
            (0 until arr.length()).map { arr.getString(it) }.toSet() }.getOrDefault(emptySet())
    }
    val fahrer = folgend(basis?.uuid, fahrerFrisch)
    // Holds the image opened at full size. A null value means no viewer is shown.
    val gross = remember { mutableStateOf<Triple<String, File, String>?>(null) } // (Titel, Datei, Feld)

    // Abgeschaltete Fahrzeuge: GoBD lässt sich nicht wieder einschalten.
    val warAus = basis?.gobdDisabledAt != null
    // A vehicle already switched off starts with the toggle off.
    val gobdAn = folgend(basis?.uuid, !warAus)
    // A vehicle switched off before always saves "off", whatever state the toggle holds.
    val gobdEffektiv = gobdAn.wert && !warAus
    // An empty string stands for no regime set.
    val regime = folgend(basis?.uuid, basis?.taxRegime ?: "")
    // These two flags open the GoBD warning and the archive confirmation drawn after the main
    // dialog.
    val gobdWarnung = remember { mutableStateOf(false) }
    val archivFrage = remember { mutableStateOf(false) }

    // Bei einer neuen Meldung nach oben rollen, damit sie sichtbar wird.
    val scroll = rememberScrollState()
    // Keyed on the message text. A null or blank message does not scroll.
    LaunchedEffect(meldung) { if (!meldung.isNullOrBlank()) scroll.animateScrollTo(0) }

    // Geänderte Bildpfade: offene Vollansicht schließen.
    LaunchedEffect(basis?.photoRemotePath, basis?.regFrontRemotePath, basis?.regBackRemotePath) {
        // A change to any of the three remote paths closes the viewer, which could otherwise keep
        // showing a file for an old path.
        gross.value = null
    }
    // Remembered per busy and onDismiss. An outside click does nothing while busy. The Cancel
    // button calls onDismiss directly but is disabled while busy.
    val dismiss = remember(busy, onDismiss) { { if (!busy) onDismiss() } }

    // For a new vehicle the mileage-unchanged flag is always false, because basis is null.
    // Odometer text that toLongOrNull can't read becomes 0 before conversion. The GoBD-off flag is
    // !gobdEffektiv, so a vehicle switched off before always sends true.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                // The odometer is typed in the display unit; an untouched reading keeps the stored km.
                onSave(kennzeichen.wert, name.wert, kraftstoff.wert,
                    Units.fmt.toKmRounded(tacho.wert.toLongOrNull() ?: 0L),
                    basis != null && tacho.wert == Units.fmt.odometerNum(basis.currentMileage),
                    faktor.wert,
                    bt.wert,
                    fahrer.wert, fahrer.wert != fahrerFrisch, !gobdEffektiv, regime.wert)
            }) {
                // While busy the save button shows a small spinner instead of its label.
                if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text(I18n.t("common_save"))
            }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text(I18n.t("common_cancel")) } },
        title = { Text(I18n.t(if (istNeu) "veh_new" else "veh_edit")) },
        text = {
            VehicleEditDialogContent(
                scroll, meldung, basis, fleet, busy, onBild,
                kennzeichen, name, kraftstoff, tacho, faktor, bt, fahrer, gobdAn, regime, gross,
                onReifen, warAus, gobdEffektiv, gobdWarnung, archivFrage, onArchive,
            )
        },
    )

    // Vollansicht eines Bildes über der Bearbeitungsmaske; Schließen kehrt zur Maske zurück.
    gross.value?.let { (titel, datei, feld) ->
                val drehen = if (basis != null && !busy) BildGedrehtHandler(onGedreht, basis, feld, gross) else null
                // Rotation is offered only for an existing vehicle while no write is running.
                // Otherwise BildViewer gets null for it.
                BildViewer(titel, datei, GrossClearHandler(gross), drehen)
    }

    // Bestätigung vor dem Stilllegen des Fahrzeugs.
    if (archivFrage.value && onArchive != null) {
        // Confirming hides the prompt and then calls onArchive.
        AlertDialog(onDismissRequest = ArchivFrageDismissHandler(archivFrage),
            title = { Text(I18n.f("veh_archive_title", kennzeichen.wert)) },
            text = { Text(I18n.t("veh_archive_text"), style = MaterialTheme.typography.bodyMedium) },
            confirmButton = {
                TextButton({ archivFrage.value = false; onArchive.invoke() }, enabled = !busy) { Text(I18n.t("veh_archive"), color = Danger) }
            },
            dismissButton = { TextButton(ArchivFrageDismissHandler(archivFrage)) { Text(I18n.t("common_cancel")) } },
        )
    }

    // Warnung vor dem Abschalten des GoBD-Modus; erst die Bestätigung schaltet ihn ab.
    if (gobdWarnung.value) {
        // The remembered closer serves both outside dismissal and Cancel. Neither touches gobdAn,
        // so GoBD stays on unless the user confirms.
        val schliessen = remember { { gobdWarnung.value = false } }
        AlertDialog(onDismissRequest = schliessen,
            title = { Text(I18n.t("veh_gobd_warn_title")) },
            text = { Text(I18n.t("veh_gobd_warn_text"), style = MaterialTheme.typography.bodyMedium) },
            confirmButton = {
                TextButton({ gobdAn.tippe(false); gobdWarnung.value = false }) { Text(I18n.t("veh_gobd_warn_confirm"), color = Danger) }
            },
            dismissButton = { TextButton(schliessen) { Text(I18n.t("common_cancel")) } },
        )
    }
}

// Remembers one Feld per key and lets it follow the latest value on every recomposition.
@Composable
private fun <T> folgend(schluessel: Any?, frisch: T): Feld<T> {
    // A new key, such as another vehicle's uuid, creates a fresh Feld seeded with the current
    // value. The same key keeps the Feld across recompositions.
    val feld = remember(schluessel) { Feld(frisch) }
    // Runs on every recomposition, so the Feld sees each new value that the caller passes in.
    feld.folge(frisch)
    return feld
}

/**
 * Shows one image slot for a vehicle. It fetches remotePath through Medien off the main thread,
 * shows the image at one of two heights and opens it full size on click. It also offers buttons to
 * pick a new file and to save a copy.
 */
@Composable
fun BildFeld(
    titel: String,
    remotePath: String?,
    receiptsFolder: String,
    gross: Boolean = false,
    busy: Boolean = false,
    onGross: (File) -> Unit,
    onWaehlen: (File) -> Unit,
) {
    // Not keyed on remotePath, so a copy error stays visible after a path change until the next
    // copy attempt.
    var kopieFehler by remember { mutableStateOf(false) }
    // The file, loading and missing states reset whenever remotePath changes.
    var datei by remember(remotePath) { mutableStateOf<File?>(null) }
    var laedt by remember(remotePath) { mutableStateOf(false) }
    var fehlt by remember(remotePath) { mutableStateOf(false) }

    LaunchedEffect(remotePath) {
        // A null or blank path means no image. It is not marked missing, and loading never starts.
        if (remotePath.isNullOrBlank()) { datei = null; fehlt = false; return@LaunchedEffect }
        laedt = true
        // The WebDAV path is fetched into the local media cache (or found there); null marks it
        // missing.
        val f = withContext(Dispatchers.IO) { Medien.hole(remotePath, receiptsFolder) }
        laedt = false
        datei = f
        // A null result from Medien.hole marks the image as missing, which shows the fetch-failed
        // text.
        fehlt = f == null
    }

    // Decoded once per file. If no file or no image results, the when below falls through to the
    // text cases.
    val bild = remember(datei) { datei?.let { BildAnsicht.lade(it) } }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(titel, color = fgMuted, style = MaterialTheme.typography.labelSmall)
        // The cases are checked in order: loading text, then the image, then the missing text. A
        // file that gave no image shows its name, and no path shows "veh_photo_none".
        when {
            laedt -> Text(I18n.t("med.loading"), color = fgMuted, style = MaterialTheme.typography.bodySmall)
            // The image is 200dp high when gross is set, otherwise 120dp. A click passes the
            // current file to onGross.
            bild != null -> Image(
                bitmap = bild.toComposeImageBitmap(),
                contentDescription = titel,
                modifier = Modifier.fillMaxWidth().height(if (gross) 200.dp else 120.dp)
                    .clickable(onClick = { datei?.let(onGross) }),
            )
            fehlt -> Text(I18n.t("veh_photo_fetch_failed"), color = warn, style = MaterialTheme.typography.bodySmall)
            datei != null -> Text(datei!!.name, color = fgSecondary, style = MaterialTheme.typography.bodySmall)
            else -> Text(I18n.t("veh_photo_none"), color = fgMuted, style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Picking is disabled while busy. A cancelled picker returns null, so onWaehlen is not
            // called.
            OutlinedButton(enabled = !busy, onClick = { waehleBild()?.let(onWaehlen) }) {
                Text(I18n.t("med.pick"))
            }
            if (datei != null) {
                // Saving a copy is offered only while a file exists and is not gated by busy. A
                // failure sets the error flag; success or a cancelled dialog clears it.
                OutlinedButton(onClick = {
                    kopieFehler = !speichereKopie(datei!!)
                }) { Text(I18n.t("med.save")) }
            }
        }
        // The copy error appears below the buttons until a later copy succeeds or is cancelled.
        if (kopieFehler) Text(I18n.t("med.kopie_fehl"), color = danger, style = MaterialTheme.typography.bodySmall)
    }
}

/** Oeffnet einen Waehl-Dialog fuer die Bild-/PDF-Quelle. null bei Abbruch. */
private fun waehleBild(): File? {
    // The dialog has no parent frame and an empty title.
    val dialog = FileDialog(null as Frame?, "", FileDialog.LOAD)
    // Names are lowercased before the suffix check, so "SCAN.PDF" and "foto.JPEG" both pass.
    dialog.setFilenameFilter { _, name ->
        listOf(".jpg", ".jpeg", ".png", ".pdf").any { name.lowercase().endsWith(it) }
    }
    // A FileDialog is modal, so this call returns only after the user picks a file or cancels.
    dialog.isVisible = true
    // A cancelled dialog leaves file null, which ends the call with null.
    val dateiname = dialog.file ?: return null
    return File(dialog.directory, dateiname)
}

/** Oeffnet einen Speichern-Dialog und kopiert [quelle] atomar an den gewaehlten Ort.
 *  @return false bei Fehler, true bei Erfolg oder Abbruch. */
private fun speichereKopie(quelle: File): Boolean {
    // The save dialog is modal like the picker and suggests the source file's name.
    val dialog = FileDialog(null as Frame?, "", FileDialog.SAVE)
    dialog.file = quelle.name
    dialog.isVisible = true
    val name = dialog.file ?: return true // Abbruch kein Fehler
    val ziel = File(dialog.directory, name)
    // Atomar kopieren (.teil -> Move), damit keine halbgeschriebene Datei zurueckbleibt.
    val teil = File(ziel.parentFile, ziel.name + ".teil")
    // The temporary file is written next to the target, then moved over it with REPLACE_EXISTING.
    // An existing file at the target is replaced.
    return runCatching {
        quelle.copyTo(teil, overwrite = true)
        Files.move(teil.toPath(), ziel.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }.onFailure {
        // Failures are logged under "Medien" and the temporary file is removed. The removal sits
        // in its own runCatching so that cleanup can't throw out of here.
        ErrorLog.log("Medien", it)
        runCatching { teil.delete() }
    }.isSuccess
}

/** Sortiert die Fahrzeugliste nach dem gewaehlten Kriterium; sonst nach Kennzeichen. */
private fun sortiere(liste: List<Vehicle>, sortierung: String): List<Vehicle> = when (sortierung) {
    "km_auf" -> liste.sortedBy { it.currentMileage }
    "km_ab" -> liste.sortedByDescending { it.currentMileage }
    "name" -> liste.sortedBy { it.name.lowercase() }
    else -> liste.sortedBy { it.numberplate.lowercase() }
}


/** Bereifungsart -> Ressourcen-Schluessel. */
fun artSchluessel(kind: String): String = when (kind) {
    "WINTER" -> "tyres_winter"
    "ALL_SEASON" -> "tyres_allseason"
    else -> "tyres_summer"
}

// A labelled selector: a button that shows the current option and opens
// a dropdown menu of the available options.
@Composable
internal fun AuswahlFeld(
    label: String,
    optionen: List<Pair<String, String>>,
    aktuell: String,
    onSelect: (String) -> Unit,
) {
    // Menu open state is local to each selector instance.
    val offen = remember { mutableStateOf(false) }
    Column {
        Text(label, style = MaterialTheme.typography.labelSmall, color = fgMuted)
        Box {
            OutlinedButton(onClick = { offen.value = true }) {
                // When the current code is not among the options, the raw code is shown, e.g.
                // aktuell "X" reads "X".
                Text(optionen.firstOrNull { it.first == aktuell }?.second ?: aktuell)
            }
            // Choosing an item reports its code, not its text, and closes the menu.
            DropdownMenu(expanded = offen.value, onDismissRequest = { offen.value = false }) {
                optionen.forEach { (code, text) ->
                    DropdownMenuItem(
                        text = { Text(text) },
                        onClick = { onSelect(code); offen.value = false },
                    )
                }
            }
        }
    }
}

// State accessors for the fleet screen's search, filter and dialog fields, and the runner for write actions.

private fun readSuche(sucheState: MutableState<String>): String {
    return sucheState.value
}

private fun writeSuche(
    sucheState: MutableState<String>,
    value: String,
) {
    sucheState.value = value
}

private fun readNurOhneGobd(nurOhneGobdState: MutableState<Boolean>): Boolean {
    return nurOhneGobdState.value
}

private fun writeNurOhneGobd(
    nurOhneGobdState: MutableState<Boolean>,
    value: Boolean,
) {
    nurOhneGobdState.value = value
}

private fun readSortierung(sortierungState: MutableState<String>): String {
    return sortierungState.value
}

private fun writeSortierung(
    sortierungState: MutableState<String>,
    value: String,
) {
    sortierungState.value = value
}

private fun readReifenFuer(reifenFuerState: MutableState<Vehicle?>): Vehicle? {
    return reifenFuerState.value
}

/**
 * setReifenFuer, setBearbeiten and setLoeschen are internal; the other accessors are private.
 * FleetPane closes the delete confirmation with setLoeschen(loeschen, null).
 */
internal fun setReifenFuer(
    reifenFuerState: MutableState<Vehicle?>,
    value: Vehicle?,
) {
    reifenFuerState.value = value
}

private fun readBearbeiten(bearbeitenState: MutableState<Pair<Vehicle, Boolean>?>): Pair<Vehicle, Boolean>? {
    return bearbeitenState.value
}

internal fun setBearbeiten(
    bearbeitenState: MutableState<Pair<Vehicle, Boolean>?>,
    value: Pair<Vehicle, Boolean>?,
) {
    bearbeitenState.value = value
}

private fun readLoeschen(loeschenState: MutableState<Vehicle?>): Vehicle? {
    return loeschenState.value
}

internal fun setLoeschen(
    loeschenState: MutableState<Vehicle?>,
    value: Vehicle?,
) {
    loeschenState.value = value
}

private fun readNeuLauf(neuLaufState: MutableState<Int>): Int {
    return neuLaufState.value
}

private fun writeNeuLauf(
    neuLaufState: MutableState<Int>,
    value: Int,
) {
    neuLaufState.value = value
}

/**
 * Runs one write action for the fleet screen. The auftrag gate comes first, the action runs in the
 * background, and the result ends the auftrag with its message.
 */
internal fun fuehreAus(
    auftrag: Schreibauftrag,
    offeneFenster: List<String>,
    onReload: () -> Unit,
    onErfolg: () -> Unit = {},
    aktion: () -> Kader.Fehler?,
) {
    // When starte refuses, the action is not run and neither onErfolg nor onReload is called.
    if (!auftrag.starte(offeneFenster)) return
    // The action runs on Aufgaben.bereich. offeneFenster is the list captured when the write
    // started, not the one from a later composition.
    Aufgaben.bereich.launch {
        // Eine Ausnahme in der Aktion wird als fehlgeschlagene Synchronisierung gemeldet.
        val fehler = runCatching { aktion() }
                .getOrElse { Kader.Fehler("sync.live_fail") }
        // The outcome is handled on Dispatchers.Main because the callbacks and the auftrag change
        // UI state.
        withContext(Dispatchers.Main) {
            // A null result means success, so onErfolg runs only then. Any Kader.Fehler,
            // including the one built from a thrown exception, becomes the auftrag's message.
            if (fehler == null) {
                // onErfolg runs before the auftrag ends. ClearTireSelectOnConfirm therefore closes
                // the tyre dialog before beende receives the result.
                onErfolg()
            }
            // On success both arguments are null. On failure they come from the Kader.Fehler,
            // including the "sync.live_fail" one built for an exception.
            auftrag.beende(fehler?.meldungKey, fehler?.arg)
            // The reload runs after both success and failure, so the screen shows the stored
            // state even after a partial write.
            onReload()
        }
    }
}

private fun readGross(grossState: MutableState<Triple<String, File, String>?>): Triple<String, File, String>? {
    return grossState.value
}

private fun writeGross(
    grossState: MutableState<Triple<String, File, String>?>,
    value: Triple<String, File, String>?,
) {
    grossState.value = value
}

private fun readGobdWarnung(gobdWarnungState: MutableState<Boolean>): Boolean {
    return gobdWarnungState.value
}

private fun writeGobdWarnung(
    gobdWarnungState: MutableState<Boolean>,
    value: Boolean,
) {
    gobdWarnungState.value = value
}

private fun readArchivFrage(archivFrageState: MutableState<Boolean>): Boolean {
    return archivFrageState.value
}

private fun writeArchivFrage(
    archivFrageState: MutableState<Boolean>,
    value: Boolean,
) {
    archivFrageState.value = value
}

private fun readKopieFehler(kopieFehlerState: MutableState<Boolean>): Boolean {
    return kopieFehlerState.value
}

private fun writeKopieFehler(
    kopieFehlerState: MutableState<Boolean>,
    value: Boolean,
) {
    kopieFehlerState.value = value
}

private fun readDatei(dateiState: MutableState<File?>): File? {
    return dateiState.value
}

private fun writeDatei(
    dateiState: MutableState<File?>,
    value: File?,
) {
    dateiState.value = value
}

private fun readLaedt(laedtState: MutableState<Boolean>): Boolean {
    return laedtState.value
}

private fun writeLaedt(
    laedtState: MutableState<Boolean>,
    value: Boolean,
) {
    laedtState.value = value
}

private fun readFehlt(fehltState: MutableState<Boolean>): Boolean {
    return fehltState.value
}

private fun writeFehlt(
    fehltState: MutableState<Boolean>,
    value: Boolean,
) {
    fehltState.value = value
}

/**
 * These accessors share their names with the tyre dialog's local states. That dialog reads and
 * writes its MutableStates directly.
 */
private fun readArt(artState: MutableState<String>): String {
    return artState.value
}

private fun writeArt(
    artState: MutableState<String>,
    value: String,
) {
    artState.value = value
}

private fun readName(nameState: MutableState<String>): String {
    return nameState.value
}

private fun writeName(
    nameState: MutableState<String>,
    value: String,
) {
    nameState.value = value
}

private fun readVorn(vornState: MutableState<String>): String {
    return vornState.value
}

private fun writeVorn(
    vornState: MutableState<String>,
    value: String,
) {
    vornState.value = value
}

private fun readHinten(hintenState: MutableState<String>): String {
    return hintenState.value
}

private fun writeHinten(
    hintenState: MutableState<String>,
    value: String,
) {
    hintenState.value = value
}

private fun readOffen(offenState: MutableState<Boolean>): Boolean {
    return offenState.value
}

private fun writeOffen(
    offenState: MutableState<Boolean>,
    value: Boolean,
) {
    offenState.value = value
}

/**
 * Dialog for recording a tyre change. The caller does the saving and sets busy while it runs,
 * which disables both buttons and outside dismissal. Values are handed over unvalidated, so the
 * name and either size may be empty.
 */
@Composable
private fun TyreChangeDialog(
    meldung: String?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (art: String, name: String, vorn: String, hinten: String) -> Unit,
) {
    // These states are remembered without a key. The dialog is composed only while a tyre target
    // is set, so each opening starts at SUMMER with empty fields.
    val art = remember { mutableStateOf("SUMMER") }
    val name = remember { mutableStateOf("") }
    val vorn = remember { mutableStateOf("") }
    val hinten = remember { mutableStateOf("") }
    // Bei einer neuen Meldung nach oben rollen, damit sie sichtbar ist.
    val rollen = rememberScrollState()
    // Unlike the edit dialog, any non-null message scrolls up here, even a blank one.
    LaunchedEffect(meldung) { if (meldung != null) rollen.animateScrollTo(0) }
    // An outside click is ignored while busy, matching the disabled buttons.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(I18n.t("tyres_change_title")) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.verticalScroll(rollen),
            ) {
                // Messages for "reifen:<uuid>" appear inside the dialog while it is open.
                DialogMeldung(meldung)
                Text(
                    I18n.t("tyres_change_hint"),
                    color = fgMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each key is the value passed to onSave; artSchluessel names its label,
                    // e.g. "ALL_SEASON" reads "tyres_allseason".
                    for (k in listOf("SUMMER", "WINTER", "ALL_SEASON")) {
                        // Exactly one chip is selected, the one equal to the current kind.
                        // Clicking a chip replaces the kind.
                        FilterChip(
                            selected = art.value == k,
                            onClick = { art.value = k },
                            label = { Text(I18n.t(artSchluessel(k))) },
                        )
                    }
                }
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { s -> name.value = s },
                    label = { Text(I18n.t("tyres_name")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Sizes are free text such as "205/55 R16".
                OutlinedTextField(
                    value = vorn.value,
                    onValueChange = { s -> vorn.value = s },
                    label = { Text(I18n.t("tyres_size_front")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The rear size is kept separately, so front and rear may differ or be empty.
                OutlinedTextField(
                    value = hinten.value,
                    onValueChange = { s -> hinten.value = s },
                    label = { Text(I18n.t("tyres_size_rear")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        art.value,
                        name.value,
                        vorn.value,
                        hinten.value,
                    )
                },
                enabled = !busy,
            ) { Text(I18n.t("tyres_mount")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                // Cancel shares the busy gate with the save button, so neither can end the dialog
                // during a running write.
                Text(I18n.t("common_cancel"))
            }
        },
    )
}
