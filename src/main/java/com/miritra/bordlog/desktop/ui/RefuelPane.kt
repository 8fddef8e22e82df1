/*
 * Lists refuelings with filters for vehicle, year, month and free text, a summary card and one row
 * per refueling. RefuelPane keeps the filter choices and the set of refueling UUIDs flagged as
 * miscalculated in Compose state. The flag set goes to the summary and to every row, so a flag
 * toggled in a row recomputes the pairing from Analytics.paarung and with it the average.
 * RefuelSummaryCard totals the filtered list and averages consumption only over refuelings that
 * have a paired section. RefuelRow loads receipts and writes flags on Aufgaben.bereich and
 * switches back to Dispatchers.Main for each state change; a flag write is bracketed by
 * auftrag.starte and auftrag.beende.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.miritra.bordlog.desktop.analysis.Analytics
import com.miritra.bordlog.desktop.data.Aufgaben
import com.miritra.bordlog.desktop.data.Fehlberechnung
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Kader
import com.miritra.bordlog.desktop.data.Refueling
import com.miritra.bordlog.desktop.data.Units
import com.miritra.bordlog.desktop.data.Waehrung
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tankungen: Filter (Fahrzeug, Jahr, Monat, Suche), Summenkarte und eine Zeile je Tankung mit
 * Beleg und der Markierung als Fehlberechnung.
 */
@Composable
fun RefuelPane(fleet: Fleet, onReload: () -> Unit) {
    val vehicleUuid = remember { mutableStateOf<String?>(null) }
    val jahr = remember { mutableStateOf<Int?>(null) }
    val monat = remember { mutableStateOf<Int?>(null) }
    val suche = remember { mutableStateOf("") }
    // Keyed on fleet, so a reloaded fleet replaces any locally toggled flags with its own
    // fehlberechnungen.
    val flaggen = remember(fleet) { mutableStateOf(fleet.fehlberechnungen) }
    // Runs syncFlaggen with this state once for each new fleet.
    LaunchedEffect(fleet) { syncFlaggen(fleet, flaggen) }

    val auftrag = Auftraege.fuer("flagge")
    // Error text of the shared "flagge" job for the "seite" target; null when there is nothing to
    // show, and the effect below is keyed on it.
    val flaggenFehler = auftrag.textFuer("seite", listOf("seite"))
    DisposableEffect(flaggenFehler) { AuftragGesehenOnDispose(flaggenFehler, auftrag) }

    val zone = ZoneId.systemDefault()
    val alle = remember(fleet) {
        // Cancelled refuelings are left out, as are those of archived vehicles; one whose vehicle
        // UUID is unknown stays in.
        fleet.refuelings.filter { !it.isCancelled && fleet.vehicleByUuid[it.vehicleUuid]?.isInArchive != true }
    }
    // Years come from alle, not from the filtered list, so picking a vehicle or month does not
    // shrink the year options.
    val jahre = remember(alle) { alle.map { Instant.ofEpochMilli(it.date).atZone(zone).year }.distinct().sortedDescending() }
    // Pairing runs on fleet.refuelings, including cancelled ones, and is recomputed whenever the
    // flag set changes, because a flagged refueling changes which sections count.
    val paarung = remember(fleet, flaggen.value) { Analytics.paarung(fleet.refuelings, flaggen.value) }
    val (von, bis) = Analytics.zeitraum(jahr.value, monat.value)
    // Blank or whitespace-only search matches everything; otherwise a refueling matches when the
    // vehicle label, station name or creating driver's name contains the text, ignoring case, and
    // the result is sorted newest first.
    val q = suche.value.trim()
    val gefiltert = alle
        .filter { vehicleUuid.value == null || it.vehicleUuid == vehicleUuid.value }
        .filter { (von == null || it.date >= von) && (bis == null || it.date < bis) }
        .filter { r ->
            q.isEmpty() || listOfNotNull(
                fleet.vehicleByUuid[r.vehicleUuid]?.label, r.stationName,
                r.createdByUuid?.let { fleet.driverByUuid[it]?.name },
            ).any { it.contains(q, ignoreCase = true) }
        }
        .sortedByDescending { it.date }

    val listState = rememberLazyListState()
    MitLeiste(listState) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().padding(end = SCROLL_RAND),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    with(FilterHeaderItem(fleet, jahre, vehicleUuid, jahr, monat, suche)) { Content() }
                }
            }
            item { with(SummaryItem(gefiltert, paarung, flaggen)) { Content() } }
            if (flaggenFehler != null) item { Text(flaggenFehler, color = danger, style = MaterialTheme.typography.bodySmall) }
            // An empty alle shows the empty-state text; results emptied by the filters show the
            // no-matches line instead.
            if (alle.isEmpty()) item {
                Column {
                    Text(I18n.t("refuel_empty_title"), color = fgPrimary, style = MaterialTheme.typography.titleMedium)
                    Text(I18n.t("refuel_empty_sub"), color = fgMuted, style = MaterialTheme.typography.bodySmall)
                }
            } else if (gefiltert.isEmpty()) item { Text(I18n.t("ref.keine_treffer"), color = fgMuted) }
            // Keying rows by UUID keeps each row's remembered receipt state with its refueling
            // when sorting or filtering moves it.
            items(gefiltert, key = { it.uuid }) { r -> RefuelRow(fleet, r, flaggen, auftrag, onReload) }
        }
    }
}

/** Summenkarte der gefilterten Tankungen; der Schnitt nur über die gültigen Abschnitte aus [paarung]. */
@Composable
fun RefuelSummaryCard(
    gefiltert: List<Refueling>,
    paarung: Pair<Map<String, Double>, Map<String, Double>>,
    flaggen: Set<String>,
) {
    val f = Analytics.fuel(gefiltert, flaggen)
    // Only refuelings with an entry in the first pairing map count towards the average.
    val gepaart = gefiltert.filter { it.uuid in paarung.first }
    // The average needs one unit across all paired refuelings: two in "L" give "L", but one "L"
    // and one "kWh" give two distinct values, singleOrNull returns null and the average shows "—";
    // no paired refueling gives "—" as well.
    val einheit = gepaart.map { it.quantityUnit }.distinct().singleOrNull()
    // The period runs from the earliest to the latest date in the list; the total gets " *" when
    // currencies are mixed, matching the footnote shown below the metrics.
    val d = SummeDaten(
        anzahl = gefiltert.size,
        zeitraum = if (gefiltert.isEmpty()) "—"
            else "${dateFmt.format(Date(gefiltert.minOf { it.date }))} – ${dateFmt.format(Date(gefiltert.maxOf { it.date }))}",
        summe = Waehrung.betrag(f.cost, f.currency) + if (f.waehrungenGemischt) " *" else "",
        menge = f.mengen.entries.joinToString(" · ", transform = FuelMixFormatter).ifEmpty { "—" },
        schnitt = einheit?.let { u ->
            Units.fmt.consumption(
                gepaart.sumOf { paarung.first.getValue(it.uuid) },
                gepaart.sumOf { paarung.second.getValue(it.uuid) },
                Units.QuantityKind.from(u),
            )
        } ?: "—",
    )
    SectionCard(I18n.t("refuel_title")) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(32.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Metric(I18n.t("refuel_title"), "${d.anzahl}")
            Metric(I18n.t("ref.zeitraum"), d.zeitraum)
            Metric(I18n.t("ref.summe"), d.summe, true)
            Metric(I18n.t("ref.menge"), d.menge)
            Metric(I18n.t("veh_stats_consumption"), d.schnitt, true)
        }
        if (f.waehrungenGemischt) Text("* ${I18n.t("chk.waehrungen_gemischt")}", color = warn, style = MaterialTheme.typography.bodySmall)
    }
}

/** Eine Tankung mit Beleg-Knopf und dem Umschalter für die Fehlberechnung. */
@Composable
private fun RefuelRow(fleet: Fleet, r: Refueling, flaggen: MutableState<Set<String>>, auftrag: Schreibauftrag, onReload: () -> Unit) {
    val belegFehler = remember(r.uuid) { mutableStateOf(false) }
    var bild by remember(r.uuid) { mutableStateOf<File?>(null) }
    val markiert = r.uuid in flaggen.value
    // The quantity kind drives quantity formatting, the price divisor and the unit label in the
    // details line.
    val art = Units.QuantityKind.from(r.quantityUnit)
    Card(
        Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = bgCard),
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("${dateFmt.format(Date(r.date))}  ·  ${fleet.vehicleByUuid[r.vehicleUuid]?.label ?: "?"}",
                    color = fgPrimary, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                r.stationName?.takeIf { it.isNotBlank() }?.let {
                    Text(it + (r.stationAddress?.takeIf { a -> a.isNotBlank() }?.let { a -> " · $a" } ?: ""),
                        color = fgSecondary, style = MaterialTheme.typography.bodySmall)
                }
                // pricePerLiter is divided by Units.fmt.factor(art) so the price is given per the
                // unit named by quantityLabel(art).
                Text(
                    "${Units.fmt.quantity(r.liters, art)}  ·  ${Waehrung.betrag(r.pricePerLiter / Units.fmt.factor(art), r.currency)}/${Units.fmt.quantityLabel(art)}" +
                        "  ·  ${Waehrung.betrag(r.totalSum, r.currency)}  ·  ${Units.fmt.odometer(r.mileage)}",
                    color = fgSecondary, style = MaterialTheme.typography.bodySmall,
                )
                r.createdByUuid?.let { fleet.driverByUuid[it]?.name }?.let {
                    Text(I18n.f("refuel_created_by", it), color = fgMuted, style = MaterialTheme.typography.bodySmall)
                }
                // The badge row is drawn only when the fill was partial or the refueling is
                // flagged.
                if (!r.fullTank || markiert) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (!r.fullTank) Abzeichen(I18n.t("refuel_partial_badge"), fgMuted)
                    if (markiert) Abzeichen(I18n.t("ref.fehlberechnung"), warn)
                }
                if (belegFehler.value) Text(I18n.t("ref.beleg_fehlt"), color = danger, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.clickable(onClick = BelegFehlerReset(belegFehler)))
            }
            // Shown only with a non-blank remote receipt path. receiptFile runs off the main
            // thread; no file sets the error line, jpg, jpeg or png in any letter case opens the
            // viewer below, and any other extension goes to openFile.
            if (!r.receiptRemotePath.isNullOrBlank()) TextButton(onClick = {
                Aufgaben.bereich.launch {
                    val datei = receiptFile(r, fleet)
                    when {
                        datei == null -> withContext(Dispatchers.Main) { belegFehler.value = true }
                        datei.extension.lowercase() in setOf("jpg", "jpeg", "png") ->
                            withContext(Dispatchers.Main) { bild = datei }
                        else -> openFile(datei)
                    }
                }
            }) { Text(I18n.t("ref.beleg")) }
            // The toggle proceeds only when auftrag.starte returns true and is disabled while
            // auftrag.laeuft. neu is taken from markiert at click time, before the launch.
            OutlinedButton(onClick = {
                if (auftrag.starte(listOf("seite"))) {
                    val neu = !markiert
                    Aufgaben.bereich.launch {
                        // Any exception from setze becomes the "ref.speichern_fehl" error; a null
                        // result means success.
                        val fehler = runCatching { Fehlberechnung.setze(fleet, r.uuid, neu) }
                            .getOrElse { Kader.Fehler("ref.speichern_fehl") }
                        withContext(Dispatchers.Main) {
                            // Auch bei fehlgeschlagenem Hochladen ist die Flagge geschrieben.
                            if (fehler == null || fehler.meldungKey == "sync.upload_fail") {
                                // Updating the shared set redraws the badge and the summary
                                // without waiting for a reload.
                                flaggen.value = if (neu) flaggen.value + r.uuid else flaggen.value - r.uuid
                            }
                            auftrag.beende(fehler?.meldungKey)
                            // A reload follows only full success; after an upload failure the flag
                            // is already in the local set, and the error key still reaches beende.
                            if (fehler == null) onReload()
                        }
                    }
                }
            }, enabled = !auftrag.laeuft) {
                Text(I18n.t(if (markiert) "ref.fb_aufheben" else "ref.fb_markieren"))
            }
        }
    }
    // The viewer stays open while bild is set; dismissing clears it, and rotated saving is not
    // offered here.
    bild?.let { BildViewer(I18n.t("refuel_receipt_open"), it, onDismiss = { bild = null }, onGedrehtSpeichern = null) }
}
