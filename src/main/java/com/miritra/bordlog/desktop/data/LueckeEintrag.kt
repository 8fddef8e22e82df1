/*
 * Records an uncovered recording gap as a private trip with source "GAP" after re-checking it
 * against freshly loaded fleet data. Guards come first: write permission, a non-blank reason, and
 * ordered time and km ranges. The open gaps are then recomputed, one is matched by its km bounds,
 * and the trip plus its audit entry are written in one PcSync.stapel batch before uploading. The
 * result is null on success, or a Kader.Fehler carrying a message key.
 */
package com.miritra.bordlog.desktop.data

import com.miritra.bordlog.desktop.analysis.Analytics
import com.miritra.bordlog.desktop.ui.Gate
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

// Eine ungedeckte Aufzeichnungslücke als eigene private Fahrt (Quelle "GAP") über den
// km-Bereich der Lücke eintragen.
object LueckeEintrag {

    fun eintragen(
        vehicleUuid: String,
        vonTs: Long,
        bisTs: Long,
        vonKm: Long,
        bisKm: Long,
        grund: String,
    ): Kader.Fehler? {
        if (!Settings.darfSchreiben) return Kader.Fehler(Gate.schreibSperreText)
        if (grund.isBlank()) return Kader.Fehler("gap.grund_noetig")
        if (bisKm < vonKm || bisTs < vonTs) return Kader.Fehler("fahrt.ungueltig")

        val fleet = try {
            Kader.schreibGrundlage()
        } catch (e: Throwable) {
            return Kader.ladefehler(e)
        }

        // Bereich frisch gegen den aktuellen Stand prüfen.
        val offen = Analytics.ungedeckteLuecken(fleet, vehicleUuid, null, null) +
            Analytics.endLuecken(fleet, vehicleUuid)
        // The match uses only the exact km bounds; the caller's timestamps are then replaced by
        // the fresh ones. For example, a request for 1200..1350 takes the times of the open gap
        // 1200..1350.
        val passend = offen.find { it.vonKm == vonKm && it.bisKm == bisKm }
            ?: return Kader.Fehler("gap.weg")
        val vonTsFrisch = passend.vonTs
        val bisTsFrisch = passend.bisTs
        if (!passend.dokumentierbar) {
            // Den Grund melden, warum die Lücke nicht dokumentierbar ist.
            return Kader.Fehler(passend.grund)
        }
        // Cancelled GAP trips are ignored. Ranges that only touch do not count as overlapping, so
        // an existing GAP ending at km 1200 does not block a new one starting at 1200.
        if (fleet.trips.any {
                it.vehicleUuid == vehicleUuid && it.source == "GAP" &&
                    it.cancelledAt == null &&
                    Kette.ueberschneidet(it.startMileage, it.endMileage, vonKm, bisKm)
            }
        ) return Kader.Fehler("gap.schon_da")

        val jetzt = System.currentTimeMillis()
        val neuUuid = UUID.randomUUID().toString()
        // The new seq is one above the highest existing seq, or 1 when there are no trips.
        val neuSeq = (fleet.trips.maxOfOrNull { it.seq } ?: 0L) + 1
        val append = JSONObject().apply {
            put("uuid", neuUuid)
            put("seq", neuSeq)
            put("vehicleUuid", vehicleUuid)
            put("categoryKey", "Private")
            put("purpose", grund.trim())
            put("distanceKm", 0.0)
            put("gpsDistanceKm", 0.0)
            put("appliedFactor", 1.0)
            put("startMileage", vonKm)
            put("endMileage", bisKm)
            put("startTs", vonTsFrisch)
            put("startAddress", "")
            put("endTs", bisTsFrisch)
            put("endAddress", "")
            put("source", "GAP")
            put("createdAt", jetzt)
            put("updatedAt", jetzt)
            put("bookedAt", jetzt)
        }
        try {
            PcSync.stapel {
                PcSync.upsertFahrt(neuUuid, append.toString(), emptyMap())
                PcSync.audit(
                    neuUuid, "CREATE", "Aufzeichnungsluecke eingetragen: ${grund.trim()}",
                    "gap_added", JSONArray().put(grund.trim()).toString(), "Trip",
                )
            }
        } catch (e: Throwable) {
            ErrorLog.log("Luecke", e)
            return Kader.Fehler("ref.speichern_fehl")
        }
        // An upload failure is reported with its own key, after the local write has already
        // succeeded.
        return try {
            PcSync.hochladen()
            null
        } catch (e: Throwable) {
            Kader.Fehler("sync.upload_fail")
        }
    }
}
