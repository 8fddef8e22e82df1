package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.miritra.bordlog.desktop.analysis.Analytics
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Units

/** Erfassung später als 7 Tage nach Fahrtende. */
private const val SPAET_MS = 7L * 24 * 60 * 60 * 1000

/** Prüfhinweise: was einem Prüfer am Bestand auffallen könnte, je Hinweis eine Zeile. */
internal fun pruefHinweise(fleet: Fleet): List<Pair<String, Color>> {
    val aktiv = { uuid: String -> fleet.vehicleByUuid[uuid]?.isInArchive != true }
    val trips = fleet.bookedTrips.filter { aktiv(it.vehicleUuid) }
    val label = { uuid: String -> fleet.vehicleByUuid[uuid]?.label ?: "?" }
    val h = mutableListOf<Pair<String, Color>>()
    if (fleet.unlesbarePakete.isNotEmpty()) h += I18n.t("sync.paket_unlesbar") to danger
    trips.count { it.isBusiness && it.purpose.isBlank() }.takeIf { it > 0 }?.let { h += I18n.f("chk.no_purpose", it) to warn }
    trips.count { it.isBusiness && it.businessPartner.isNullOrBlank() }.takeIf { it > 0 }?.let { h += I18n.f("chk.no_partner", it) to warn }
    val bruch = Analytics.ungedeckteLuecken(fleet, null, null, null).filter { aktiv(it.vehicleUuid) }
    bruch.filter { it.km > 0 && !it.amEnde }.groupBy { it.vehicleUuid }.forEach { (v, l) ->
        h += I18n.f("chk.gaps", label(v), l.size, Units.fmt.odometer(l.sumOf { it.km })) to danger
    }
    bruch.filter { it.km < 0 }.groupBy { it.vehicleUuid }.forEach { (v, l) ->
        h += I18n.f("chk.back", label(v), l.size) to danger
    }
    Analytics.endLuecken(fleet, null).filter { aktiv(it.vehicleUuid) }.forEach { b ->
        h += I18n.f(
            if (b.keineTrips) "chk.tail_ohne_fahrt" else "chk.tail", b.vehicleLabel,
            Units.fmt.odometerDiff(b.vonKm, b.bisKm), Units.fmt.odometer(b.bisKm), Units.fmt.odometer(b.vonKm),
        ) to warn
    }
    trips.count { it.createdAt - it.endTs > SPAET_MS }.takeIf { it > 0 }?.let { h += I18n.f("chk.late", it) to warn }
    fleet.trips.count { it.isGap && !it.isCancelled && aktiv(it.vehicleUuid) }.takeIf { it > 0 }
        ?.let { h += I18n.f("chk.gaps_doc", it) to fgSecondary }
    trips.count { it.hasConnectionGap }.takeIf { it > 0 }?.let { h += I18n.f("chk.conn", it) to warn }
    return h
}

/** Prüfhinweise-Reiter. */
@Composable
fun ChecksPane(fleet: Fleet) {
    val hinweise = pruefHinweise(fleet)
    val keineFahrten = fleet.bookedTrips.none { fleet.vehicleByUuid[it.vehicleUuid]?.isInArchive != true }
    val scroll = rememberScrollState()
    MitLeiste(scroll) {
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(end = SCROLL_RAND),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard(I18n.t("chk.titel"), Modifier.fillMaxWidth()) {
                if (keineFahrten) Text(I18n.t("chk.keine_fahrten"), color = fgMuted)
                else if (hinweise.isEmpty()) Text(I18n.t("chk.ok"), color = accent)
                hinweise.forEach { (text, farbe) ->
                    Text("• $text", color = farbe, style = MaterialTheme.typography.bodyMedium)
                }
                Text(I18n.t("chk.disclaimer"), color = fgMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
