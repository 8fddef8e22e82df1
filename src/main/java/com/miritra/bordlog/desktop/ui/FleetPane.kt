package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Vehicle
import com.miritra.bordlog.desktop.ui.I18n.t

/** Fuhrpark: aktive Fahrzeuge suchbar & sortierbar, stillgelegte darunter;
 *  anlegen und bearbeiten im Dialog, von dort aus auch der
 *  Reifenwechsel-Dialog. [onReload] lädt nach Änderungen neu. */
@Composable
fun FleetPane(fleet: Fleet?, onReload: () -> Unit) {
    // Without fleet data only the titled empty card is drawn, and none of the state or effects
    // below are set up.
    if (fleet == null) {
        SectionCard(t("fleet_title"), Modifier.fillMaxWidth()) {}
        return
    }
    // All jobs of this pane share one handle, so busy disables the controls while any of them
    // runs.
    val auftrag = remember { Auftraege.fuer("fuhrpark") }
    val busy = auftrag.laeuft
    var suche by remember { mutableStateOf("") }
    var nurOhneGobd by remember { mutableStateOf(false) }
    var sortierung by remember { mutableStateOf("plate") }
    var reifenFuer by remember { mutableStateOf<Vehicle?>(null) }
    // Edit-Ziel: Fahrzeug = bearbeiten, null = neu anlegen; zweiter Wert: neu.
    var bearbeiten by remember { mutableStateOf<Pair<Vehicle?, Boolean>?>(null) }
    var loeschen by remember { mutableStateOf<Vehicle?>(null) }
    var neuLauf by remember { mutableStateOf(0) }

    // A new vehicle has no uuid, so its window key is "fahrzeug:neu-N". N comes from neuLauf, so
    // every press of "new" gets a fresh key, e.g. "fahrzeug:neu-3" after the third press.
    val fensterFahrzeug = bearbeiten?.let { (v, _) -> "fahrzeug:${v?.uuid ?: "neu-$neuLauf"}" }
    // Keys of the windows currently open, in the order tyre, vehicle, page. "seite" is always
    // present; every job start and message lookup below receives this list.
    val offeneFenster = buildList {
        reifenFuer?.let { add("reifen:${it.uuid}") }
        fensterFahrzeug?.let { add(it) }
        add("seite")
    }
    val meldungReifen = reifenFuer?.let { auftrag.textFuer("reifen:${it.uuid}", offeneFenster) }
    val meldungFahrzeug = fensterFahrzeug?.let { auftrag.textFuer(it, offeneFenster) }
    val meldungSeite = auftrag.textFuer("seite", offeneFenster)
    // Runs once when the pane enters composition, not on every recomposition.
    LaunchedEffect(Unit) { auftrag.verwerfeGesehene() }
    // Angezeigte Meldung beim Verschwinden entsorgen.
    val irgendeineMeldung = meldungReifen ?: meldungFahrzeug ?: meldungSeite
    DisposableEffect(irgendeineMeldung) {
        onDispose { auftrag.zurücksetzen(irgendeineMeldung) }
    }

    // Only vehicles without archivedAt are listed. The search is case-insensitive over plate, name
    // and fuel type, and a blank search matches all. The checkbox hides GoBD vehicles only while
    // it is set.
    val aktive = fleet.vehicles
        .filter { it.archivedAt == null }
        .filter {
            suche.isBlank() || it.numberplate.contains(suche, true) ||
                it.name.contains(suche, true) ||
                (it.fueltype?.contains(suche, true) == true)
        }
        .filter { !nurOhneGobd || !it.isGobd }
        .let { sortiere(it, sortierung) }
    // Archived vehicles that are not yet in the archive are listed. The search and GoBD filters do
    // not apply here; only the sort order does.
    val stillgelegt = sortiere(fleet.vehicles.filter { it.isArchived && !it.isInArchive }, sortierung)

    val scroll = rememberScrollState()
    MitLeiste(scroll) {
    Column(
        modifier = Modifier.widthIn(max = 720.dp).fillMaxHeight()
            .verticalScroll(scroll).padding(end = SCROLL_RAND),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        meldungSeite?.let { Text(it, color = Warn, style = MaterialTheme.typography.bodySmall) }
        OutlinedTextField(
            value = suche, onValueChange = { suche = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text(t("fleet_search")) }, singleLine = true,
        )

        SteuerZeile {
            Checkbox(checked = nurOhneGobd, onCheckedChange = { nurOhneGobd = it })
            Text(t("fleet_no_gobd_filter"), color = Fg, style = MaterialTheme.typography.bodySmall)
            Box(Modifier.weight(1f))
            // Toggles between plate order and last-updated order. It is disabled while a job runs.
            OutlinedButton(onClick = { sortierung = if (sortierung == "plate") "updated" else "plate" }, enabled = !busy) {
                Text(t(if (sortierung == "plate") "fleet_sort_plate" else "fleet_sort_updated"), style = MaterialTheme.typography.bodySmall)
            }
            // neuLauf is raised before the dialog opens, so the new window key already differs
            // from that of the previous new-vehicle dialog.
            Button(onClick = { neuLauf += 1; bearbeiten = null to true }, enabled = !busy) {
                Text(if (busy) "…" else t("fleet_new"))
            }
        }

        // Shown only when the fleet has no vehicles at all, not when the filters leave the active
        // list empty.
        if (fleet.vehicles.isEmpty()) SectionCard(t("fleet_empty_title"), Modifier.fillMaxWidth()) {}

        aktive.forEach { v ->
            Card(
                onClick = {
                    if (!busy) {
                        bearbeiten = v to false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = BgCard),
            ) {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(v.numberplate, color = Fg, fontWeight = FontWeight.Bold)
                        Text("  ·  ${v.name}", color = Fg, style = MaterialTheme.typography.bodySmall)
                        Box(Modifier.weight(1f))
                        if (v.isGobd) {
                            Box(
                                Modifier.border(1.dp, Good.copy(alpha = 0.7f), RoundedCornerShape(6.dp))
                                    .padding(horizontal = 8.dp, vertical = 2.dp),
                            ) { Text(t("chip_gdpdu"), color = Good, style = MaterialTheme.typography.labelSmall) }
                        }
                    }
                    // A blank fuel type is hidden rather than shown as an empty line.
                    v.fueltype?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = FgMuted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    }
                    Text(
                        reifenZeile(v) ?: t("fleet_tyres_none"),
                        color = if (v.tyreProfileFront != null || v.tyreProfileRear != null) FgMuted else Warn,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }

        if (stillgelegt.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(t("fleet_archived_section"), color = FgMuted, style = MaterialTheme.typography.labelSmall)
            stillgelegt.forEach { v ->
                val benutzt = fleet.alleFahrtFahrzeuge.contains(v.uuid) ||
                    fleet.refuelings.any { it.vehicleUuid == v.uuid }
                Card(
                    onClick = {
                        if (!busy) {
                            bearbeiten = v to false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = BgCard),
                ) {
                    Column(Modifier.fillMaxWidth().padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(v.numberplate, color = FgMuted, fontWeight = FontWeight.Bold)
                            Text(
                                "  ·  ${t("fleet_archived_at", datumLang(v.archivedAt))}",
                                color = FgMuted, style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Row(
                            Modifier.fillMaxWidth().padding(top = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            OutlinedButton(
                                onClick = {
                                    auftrag.startFuer("seite", offeneFenster,
                                        fallbackFehler = { err -> ("❌ ${errText(err)}")},
                                    ) { conn, _ ->
                                        if (!conn.unarchiveVehicle(v.uuid)) {
                                            // A false result from the service is raised as an
                                            // error, so no success text is produced.
                                            throw BridgeError(-32603, "service returned no result")
                                        } else "✅ ${t("fleet_restored")}"
                                    }
                                    onReload()
                                },
                                enabled = !busy, modifier = Modifier.height(30.dp),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                            ) { Text(t("fleet_restore_btn"), style = MaterialTheme.typography.bodySmall) }
                            Box(Modifier.weight(1f))
                            if (!benutzt) {
                                TextButton(onClick = { loeschen = v }, enabled = !busy,
                                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)) {
                                    Text(t("fleet_delete_btn"), color = Bad, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Anlegen/Bearbeiten-Dialog.
    bearbeiten?.let { (v, neu) ->
        val aktuell = v?.let { alt -> fleet.vehicles.firstOrNull { it.uuid == alt.uuid } ?: alt }
        // Stilllegen gibt es nur für noch nicht stillgelegte Fahrzeuge.
        val onStilllegen: (() -> Unit)? = aktuell?.takeIf { it.archivedAt == null }?.let { fz ->
            {
                auftrag.startFuer("seite", offeneFenster,
                    fallbackFehler = { err -> ("❌ ${errText(err)}")},
                ) { conn, _ ->
                    if (!conn.archiveVehicle(fz.uuid)) throw BridgeError(-32603, "archive failed")
                    else "✅ ${t("fleet_archived")}"
                }
                // The edit dialog closes right after archiving is started, because the vehicle
                // then belongs to the archived list.
                bearbeiten = null
                onReload()
            }
        }
        // The vehicle is looked up again by uuid in the current fleet, so the dialog shows data
        // from after a reload. It falls back to the captured copy if the uuid is gone, and is null
        // when creating.
        VehicleEditDialog(
            aktuell, neu, fleet, meldungFahrzeug, busy,
            { bearbeiten = null },
            { numberplate, name, fueltype, gobd, manufacturer, model, year, tankSize, odometerStart, vignetteValid, notes -> // Speichern
                val felder = jsonObject(
                    "numberplate" to numberplate, "name" to name, "fueltype" to fueltype, "gobd" to gobd,
                    "manufacturer" to manufacturer, "model" to model, "year" to year, "tank_size" to tankSize,
                    "odometer_start" to odometerStart, "vignette_valid" to vignetteValid, "notes" to notes,
                )
                // Updates when a vehicle exists, otherwise creates. A create reply of
                // "__created__:family_kept" counts as success; any other non-null reply is raised
                // as an error.
                auftrag.startFuer("seite", offeneFenster,
                    fallbackFehler = { err -> ("❌ ${t("fleet_saved_fail", errText(err))}")},
                ) { conn, _ ->
                    val fehler = if (aktuell != null) conn.updateVehicle(aktuell.uuid, felder) else conn.createVehicle(felder)
                    // Familien-Hinweis beim Anlegen ist kein Fehler.
                    if (fehler != null && fehler != "__created__:family_kept") throw BridgeError(-32603, fehler)
                    "✅ ${t("fleet_saved_ok")}"
                }
                bearbeiten = null
                onReload()
            },
            onStilllegen,
            { feld, wert -> // Einzelnes Feld sofort übernehmen.
                if (aktuell != null) {
                    // This uses the same key as fensterFahrzeug for an existing vehicle, so its
                    // result appears as meldungFahrzeug inside the dialog. The dialog stays open,
                    // and nothing is sent while creating a new vehicle.
                    auftrag.startFuer("fahrzeug:${aktuell.uuid}", offeneFenster,
                        fallbackFehler = { err -> ("❌ ${t("fleet_saved_fail", errText(err))}")},
                    ) { conn, _ ->
                        conn.updateVehicle(aktuell.uuid, jsonObject(feld to wert))?.let { e -> throw BridgeError(-32603, e) }
                        "✅ ${t("fleet_saved_ok")}"
                    }
                    onReload()
                }
            },
            { numberplate, name, fueltype -> // Mit der Familie geteilt anlegen.
                auftrag.startFuer("seite", offeneFenster,
                    fallbackFehler = { err -> ("❌ ${t("fleet_saved_fail", errText(err))}")},
                ) { conn, _ ->
                    conn.createVehicle(jsonObject("numberplate" to numberplate, "name" to name, "fueltype" to fueltype))?.let { e ->
                        if (e != "__created__:family_kept") throw BridgeError(-32603, e)
                    }
                    "✅ ${t("fleet_created_shared")}"
                }
                // A shared create sends only plate, name and fuel type. "__created__:family_kept"
                // is treated as success here as well.
                onReload()
            },
            { reifenFuer = aktuell },
        )
    }

    // Reifen-Dialog (eigener Auftrags-Schlüssel → läuft unabhängig).
    reifenFuer?.let { v ->
        TyreChangeDialog(
            meldungReifen, busy,
            { reifenFuer = null },
        ) { vf, hf, date, valid ->
            auftrag.startFuer("reifen:${v.uuid}", offeneFenster,
                fallbackFehler = { err -> ("❌ ${t("tyre_fail", errText(err))}")},
            ) { conn, _ ->
                val fehler = conn.updateVehicle(v.uuid, jsonObject(
                    "tyre_profile_front" to vf, "tyre_profile_rear" to hf,
                    "tyre_change_date" to (date ?: ""), "tyre_valid_until" to (valid ?: ""),
                ))
                // Unlike a create, any non-null reply from the update fails the tyre change.
                if (fehler != null) throw BridgeError(-32603, fehler)
                t("fleet_saved_ok")
            }
            onReload()
            // The tyre dialog closes only after the job has been started and the reload requested.
            reifenFuer = null
        }
    }

    // Löschen-Bestätigung.
    loeschen?.let { v ->
        AlertDialog(
            onDismissRequest = { loeschen = null },
            confirmButton = {
                Button(onClick = {
                    auftrag.startFuer("loeschen:${v.uuid}", offeneFenster,
                        fallbackFehler = { err -> ("❌ ${t("fleet_delete_fail", errText(err))}")},
                    ) { conn, _ ->
                        if (!conn.deleteVehicle(v.uuid)) throw BridgeError(-32603, "delete failed")
                        else "✅ ${t("fleet_deleted")}"
                    }
                    onReload(); loeschen = null
                }) { Text(t("fleet_delete_btn")) }
            },
            dismissButton = { TextButton({ loeschen = null }) { Text(t("custom_cancel")) } },
            title = {
                Text("${v.numberplate} ${v.name}".trim())
            },
            text = { Text(t("fleet_delete_desc")) },
        )
    }
    } // MitLeiste
}

/** Spalten-Sortierung: Kennzeichen oder zuletzt-geändert. */
private fun sortiere(liste: List<Vehicle>, sortierung: String): List<Vehicle> =
    if (sortierung == "plate") liste.sortedBy { it.numberplate }
    else liste.sortedByDescending { it.updatedAt.orEmpty() }

/** Reifen-Zusammenfassung fuer die Fahrzeug-Karte (Vorn/Hinten). */
fun reifenZeile(v: Vehicle): String? {
    val vf = v.tyreProfileFront; val hf = v.tyreProfileRear
    // Null lets the caller fall back to the "no tyres" text.
    if (vf == null && hf == null) return null
    // "0" and "-1" are special profile values, a missing side shows a dash, and any other value is
    // shown as a percentage. For example, "80" becomes "80 %".
    fun profil(s: String?) = when (s) { "0" -> t("tyre_profile_all")
        "-1" -> t("tyre_profile_none"); null -> "—"; else -> "$s %" }
    // Only the front value carries the marker. For example, front "80" and rear null give "80 %
    // [marker]" and "—".
    return t("fleet_tyres_fmt", "${profil(vf)} [${t("tyre_profile_hidden_marker")}]", profil(hf))
}
