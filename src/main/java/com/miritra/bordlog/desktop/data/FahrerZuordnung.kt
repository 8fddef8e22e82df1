package com.miritra.bordlog.desktop.data

import com.miritra.bordlog.desktop.ui.Gate
import org.json.JSONObject

/** Nachtrag für Buchungen, bei denen der Fahrer nur als Freitext-Name
 *  ([Trip.driverName]) und ohne [Trip.driverUuid] steht. [ordneZu] setzt
 *  die Fahrer-UUID gegen den Live-Stand, leert den Freitext und lädt das
 *  Ergebnis hoch. */
object FahrerZuordnung {

    /** Gebuchte, nicht stornierte Fahrt ohne Fahrer-UUID, aber mit Freitext-Namen. */
    fun istKorrekturfall(t: Trip): Boolean =
        t.bookedAt != null && t.cancelledAt == null && t.driverUuid == null &&
            !t.driverName.isNullOrBlank()

    /** Eine Freitext-Gruppe für die Übersicht, "Name (12)". */
    data class Freitext(val name: String, val anzahl: Int)

    /** Was [ordneZu] geschafft hat: geschriebene Fahrten, übersprungene
     *  (im Live-Stand kein passender Freitext-Fall mehr) und ggf. ein Fehler. */
    data class Ergebnis(val geschrieben: Int, val uebersprungen: Int, val fehler: Kader.Fehler?)

    /** Freitext-Fälle gruppiert nach Freitext-Name, absteigend nach Anzahl.
     *  Leere Freitexte zählen nicht. */
    fun freitexte(fleet: Fleet): List<Freitext> =
        fleet.trips.asSequence()
            .filter { istKorrekturfall(it) }
            // Fahrten archivierter Fahrzeuge zählen nicht.
            .filter { fleet.vehicleByUuid[it.vehicleUuid]?.isInArchive != true }
            .mapNotNull { it.driverName?.takeIf(String::isNotBlank) }
            .groupingBy { it }.eachCount()
            .map { (name, anzahl) -> Freitext(name, anzahl) }
            .sortedByDescending { it.anzahl }

    /** Ordnet die gewählten Fahrten, die im Live-Stand noch Freitext-Fall mit
     *  [erwarteterFreitext] sind, dem Fahrer [zielUuid] zu und lädt hoch. */
    fun ordneZu(tripUuids: Set<String>, zielUuid: String, erwarteterFreitext: String): Ergebnis {
        // Checked before anything is loaded, so a write lock never triggers a network read.
        if (!Settings.darfSchreiben) return Ergebnis(0, 0, Kader.Fehler(Gate.schreibSperreText))
        // An empty selection is not an error and loads nothing.
        if (tripUuids.isEmpty()) return Ergebnis(0, 0, null)
        val fleet = runCatching {
            WebDavSource(Settings.url, Settings.user, PcSync.sessionPassword)
                .loadFleet(Settings.base)
                // Nur mit vollständig lesbarem Bestand zuordnen.
                .also { if (it.unlesbarePakete.isNotEmpty()) throw Kader.BestandUnvollstaendig() }
        }.getOrElse { return Ergebnis(0, 0, Kader.ladefehler(it)) }
        // The target driver is looked up in the freshly loaded state, and its name is what the
        // audit entries record.
        val ziel = fleet.driverByUuid[zielUuid]
            ?: return Ergebnis(0, 0, Kader.Fehler("sync.stand_anders")) // Zielkonto im Live-Stand nicht vorhanden
        // Die gewählten Trips gegen den Live-Stand prüfen: immer noch
        // Freitext-Fall UND immer noch derselbe Freitext (siehe
        // [Ergebnis.uebersprungen]).
        val betroffen = fleet.trips
            .filter { it.uuid in tripUuids && it.raw.isNotBlank() }
            .filter { istKorrekturfall(it) && it.driverName == erwarteterFreitext }
        // This counts every chosen UUID that is not written, including ones missing from the live
        // state or with a blank raw record. For example, 5 chosen with 3 still matching gives 2
        // skipped.
        val uebersprungen = tripUuids.size - betroffen.size
        if (betroffen.isEmpty())
            return Ergebnis(0, uebersprungen, Kader.Fehler("zuo.nichts_mehr"))
        if (uebersprungen > 0)
            ErrorLog.log("Zuordnung", "uebersprungen: $uebersprungen von ${tripUuids.size} " +
                "(im Live-Stand kein Freitext-Fall '$erwarteterFreitext' mehr)")
        runCatching {
            // Alle Änderungen in einem Stapel schreiben.
            PcSync.stapel {
                for (t in betroffen) {
                    // Setting a driver UUID alone already takes the trip out of
                    // [istKorrekturfall]; the free text is cleared as well.
                    val felder = mutableMapOf<String, Any?>(
                        "driverUuid" to zielUuid,
                        "driverName" to null)
                    // Erfasser nur setzen, wo er leer ist; ein vorhandener
                    // Erfasser wird nie umgeschrieben.
                    val erfasserLeer = runCatching { JSONObject(t.raw).optString("createdByUuid") }
                        .getOrDefault("").isBlank()
                    // Unparseable raw JSON also counts as an empty recorder.
                    if (erfasserLeer) felder["createdByUuid"] = zielUuid
                    // Sperre und Buchung übernehmen.
                    t.lockedAt?.let { felder["lockedAt"] = it }
                    // Legacy bookings get no bookedAt here and keep their staging entry.
                    if (t.bookedAt != null && !t.bookedLegacy) {
                        felder["bookedAt"] = t.bookedAt
                        // Verbuchte Fahrt: eine alte Vormerkung entfernen.
                        felder["staging"] = null
                    }
                    PcSync.upsertFahrt(t.uuid, t.raw, felder)
                    // Zuordnung im Änderungsprotokoll festhalten.
                    PcSync.auditFeld(t.uuid, "Trip", "Fahrer",
                        "${t.driverName.orEmpty()} (Freitext)", ziel.name)
                    // The recorder audit is written only when createdByUuid was actually set, with
                    // no old value.
                    if (erfasserLeer) PcSync.auditFeld(t.uuid, "Trip", "Erfasser", null, ziel.name)
                }
            }
        }.getOrElse {
            ErrorLog.log("Zuordnung", it)
            // An error in the batch reports nothing written and skips the upload.
            return Ergebnis(0, uebersprungen, Kader.Fehler("ref.speichern_fehl"))
        }
        // Schlägt das Hochladen fehl, sind die Fahrten trotzdem geschrieben;
        // gemeldet wird der Fehler.
        val austausch = runCatching { PcSync.hochladen() }.exceptionOrNull()
        // The error is set only when the upload throws; geschrieben still counts every written
        // trip.
        return Ergebnis(betroffen.size, uebersprungen, austausch?.let { Kader.Fehler("sync.upload_fail") })
    }
}
