/*
 * Builds read-only plain-text diagnostic reports for operators. Each public function first
 * resolves a password: the session password wins, and the stored one is the fallback. It then
 * loads data over WebDAV or from the register and appends formatted lines to a StringBuilder. When
 * a precondition fails, it returns a message starting with "ABBRUCH:" instead. standPruefen
 * tallies, per device package, which keys are set on the trips listed in the own protocol.
 * sitzePruefen matches register seats to fleet drivers by seat id. lueckenPruefen prints each
 * vehicle's end gap, mileage-chain breaks, gap trips, recent audit lines and legacy logbookGaps.
 * The functions do not depend on each other or on any call order.
 */
package com.miritra.bordlog.desktop.data

import com.miritra.bordlog.desktop.analysis.Analytics
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Nur-Lese-Werkzeuge fuer Betrieb und Fehlersuche. Keine dieser
 * Funktionen schreibt auf den Server oder veraendert Geraetedateien.
 */
object Wartung {

    /**
     * Liest die Geraetepakete im Ordner state/ und zaehlt fuer die Fahrten
     * aus dem eigenen Protokoll, welche Schluessel (driverUuid, driverName,
     * createdByUuid, bookedAt, staging, lockedAt, adminCorrectedAt) in
     * jedem Paket gesetzt sind.
     */
    fun standPruefen(): String {
        // If both the session password and Settings.password are blank, the check aborts before
        // any network access.
        val pw = PcSync.sessionPassword.ifBlank { Settings.password }
        if (pw.isBlank()) {
            return "ABBRUCH: kein Kennwort hinterlegt - diese Pruefung braucht den " +
                "WebDAV-Zugang (Einstellungen: Kennwort merken)."
        }
        // Only trips whose uuid is contained in these lines are counted below. An empty result
        // aborts before the server is contacted.
        val eigene = PcSync.eigenePaketZeilen()
        if (eigene.isEmpty()) return "ABBRUCH: kein eigenes Paket gefunden."

        val quelle = WebDavSource(Settings.url, Settings.user, pw)
        // A failing listing returns the exception message as the abort text. Only names ending in
        // .json, compared case-insensitively, are kept, so "a.JSON" is included.
        val dateien = runCatching { quelle.list("${Settings.base}/state") }
            .getOrElse { return "ABBRUCH: ${it.message}" }
            .filter { it.endsWith(".json", true) }

        val b = StringBuilder()
        b.append("Betrachtete Fahrten (aus dem eigenen Protokoll): ").append(eigene.size).appendLine()
        b.append("Ger\u00e4tepakete auf dem Server: ").append(dateien.size).appendLine().appendLine()

        // Sorting by file name keeps the report order stable between runs. A package that cannot
        // be fetched or parsed gets a single line and is skipped, and the loop goes on to the next
        // file.
        for (name in dateien.sorted()) {
            val roh = runCatching { quelle.get("${Settings.base}/state/$name") }.getOrNull()
            if (roh == null) { b.append("  ").append(name).appendLine(": nicht lesbar"); continue }
            val root = runCatching { JSONObject(roh) }.getOrNull()
            if (root == null) { b.append("  ").append(name).appendLine(": kein g\u00fcltiges JSON"); continue }

            // A new counter is created for each package, so all figures are per device file and
            // never summed across files.
            val z = Zaehler()
            val trips = root.optJSONArray("trips")
            // A missing trips array gives zero iterations, and entries that are not JSON objects
            // are skipped by the continue.
            for (i in 0 until (trips?.length() ?: 0)) {
                val t = trips?.optJSONObject(i) ?: continue
                if (t.optString("uuid") !in eigene) continue
                z.gesamt++
                val du = t.optString("driverUuid")
                // Each non-blank driverUuid is also tallied by value. For example, three trips
                // carrying the same uuid leave that key at 3.
                if (du.isNotBlank()) { z.mitDriverUuid++; z.fahrerWerte[du] = (z.fahrerWerte[du] ?: 0) + 1 }
                // driverName and createdByUuid count only non-blank strings. bookedAt, staging and
                // adminCorrectedAt count whenever the key is present, whatever its value. lockedAt
                // counts only values above 0.
                if (t.optString("driverName").isNotBlank()) z.mitFreitext++
                if (t.optString("createdByUuid").isNotBlank()) z.mitErfasser++
                if (t.has("bookedAt")) z.mitBookedAt++
                if (t.has("staging")) z.mitStaging++
                if (t.optLong("lockedAt", 0L) > 0L) z.mitLockedAt++
                if (t.has("adminCorrectedAt")) z.mitAdminKorrektur++
                // Fahrten, deren bookedAt genau createdAt entspricht
                val c = t.optLong("createdAt", 0L)
                // createdAt must be positive, and the default of -1 for bookedAt keeps a missing
                // or non-numeric value from matching. For example, createdAt 1000 with bookedAt
                // 1000 counts; createdAt 0 never counts.
                if (t.has("bookedAt") && c > 0 && t.optLong("bookedAt", -1L) == c) z.bookedGleichCreated++
            }

            // A blank deviceId is shown as "?", and a missing or zero exportedAt prints "ohne
            // Zeitstempel" instead of a date.
            val geraet = root.optString("deviceId").ifBlank { "?" }
            val stand = root.optLong("exportedAt", 0L)
            val alter = if (stand > 0)
                // The date is formatted in the JVM default time zone.
                SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(stand))
            else "ohne Zeitstempel"

            b.append("  ").append(name).append("   (").append(geraet)
                .append(", Stand ").append(alter).appendLine(")")
            // A package that contains none of the own trips gets one short line and no key counts.
            if (z.gesamt == 0) {
                b.appendLine("      kennt keine dieser Fahrten").appendLine()
                continue
            }
            b.append("      davon enthalten:   ").append(z.gesamt).appendLine()
            // pad renders the count against the package total. For example, pad(3, 10) gives " 3
            // von 10".
            b.append("      driverUuid gesetzt:").append(pad(z.mitDriverUuid, z.gesamt)).appendLine()
            b.append("      Freitext-Name noch:").append(pad(z.mitFreitext, z.gesamt)).appendLine()
            b.append("      createdByUuid:     ").append(pad(z.mitErfasser, z.gesamt)).appendLine()
            b.append("      bookedAt-Schl\u00fcssel:").append(pad(z.mitBookedAt, z.gesamt)).appendLine()
            b.append("      staging-Schl\u00fcssel: ").append(pad(z.mitStaging, z.gesamt)).appendLine()
            b.append("      lockedAt gesetzt:  ").append(pad(z.mitLockedAt, z.gesamt)).appendLine()
            b.append("      adminCorrectedAt:  ").append(pad(z.mitAdminKorrektur, z.gesamt)).appendLine()
            b.append("      davon bookedAt == createdAt (nur R\u00fcckfall):")
                .append(pad(z.bookedGleichCreated, z.gesamt)).appendLine()
            if (z.fahrerWerte.isNotEmpty()) {
                b.appendLine("      driverUuid-Werte:")
                // Only the five most frequent driverUuid values are listed. The order among equal
                // counts follows HashMap iteration and is not fixed.
                z.fahrerWerte.entries.sortedByDescending { it.value }.take(5).forEach { (u, n) ->
                    b.append("          ").append(u).append("  \u00d7").appendLine(n)
                }
            }
            b.appendLine()
        }
        return b.toString()
    }

    /**
     * Formatting uses the default locale.
     */
    private fun pad(n: Int, von: Int) = " %d von %d".format(n, von)

    /**
     * Holds mutable per-package tallies. Every counter except gesamt counts a subset of the trips
     * in gesamt, so each stays at or below gesamt.
     */
    private class Zaehler {
        var gesamt = 0
        var mitDriverUuid = 0
        var mitFreitext = 0
        var mitErfasser = 0
        var mitBookedAt = 0
        var mitStaging = 0
        var mitLockedAt = 0
        var mitAdminKorrektur = 0
        var bookedGleichCreated = 0
        val fahrerWerte = HashMap<String, Int>()
    }

    /**
     * Gleicht die Sitze am Register mit den Sitznummern der Fahrer im
     * Fuhrpark ab. Ein belegter Sitz ohne Fahrer oder mit archiviertem
     * Fahrer gilt als verwaist.
     */
    fun sitzePruefen(): String {
        val pw = PcSync.sessionPassword.ifBlank { Settings.password }
        if (pw.isBlank()) return "ABBRUCH: kein Kennwort hinterlegt."

        // A register error ends the check with its code and HTTP status; on success r.wert is the
        // seat list.
        val sitze = when (val r = Register.seats()) {
            is Register.Ergebnis.Fehler -> return "ABBRUCH: Register meldet ${r.code} (HTTP ${r.http})"
            is Register.Ergebnis.Ok -> r.wert
        }
        val fleet = runCatching {
            WebDavSource(Settings.url, Settings.user, pw).loadFleet(Settings.base)
        }.getOrElse { return "ABBRUCH: Fuhrpark nicht erreichbar (${it.message})" }
        // Any unreadable package aborts the check, because drivers held in it would be missing and
        // their seats would wrongly show as orphaned.
        if (fleet.unlesbarePakete.isNotEmpty()) {
            return "ABBRUCH: Bestand unvollstaendig - nicht lesbar: " +
                fleet.unlesbarePakete.joinToString(", ")
        }
        // Drivers without a seatId are ignored. If two drivers share a seatId, associateBy keeps
        // the last one.
        val traeger = fleet.drivers.filter { !it.seatId.isNullOrBlank() }
            .associateBy { it.seatId!! }

        val b = StringBuilder()
        b.append("Sitze am Register: ").append(sitze.size).appendLine()
        b.append("Fahrer mit Sitznummer im Fuhrpark: ").append(traeger.size).appendLine().appendLine()
        var verwaist = 0
        var belegt = 0
        var frei = 0
        for (s in sitze.sortedBy { it.seatId }) {
            val d = traeger[s.seatId]
            // A seat is free only when it has no kennung and is not reserved. A bound kennung wins
            // over the reserved flag. Bound and reserved seats both count as occupied.
            val zustand = when {
                s.kennung == null && !s.reserved -> "frei".also { frei++ }
                s.kennung != null -> "Geraet gebunden".also { belegt++ }
                else -> "reserviert".also { belegt++ }
            }
            val wer = when {
                d == null -> "KEIN Fahrer im Fuhrpark"
                d.archivedAt != null -> "archiviert: ${d.name}"
                else -> d.name
            }
            // Verwaist: bezahlt, aber ohne aktiven Fahrer
            val isVerwaist = zustand != "frei" && (d == null || d.archivedAt != null)
            // For example, a reserved seat whose driver has archivedAt set counts as orphaned,
            // while a free seat never does, even without a driver.
            if (isVerwaist) verwaist++
            val marker = if (isVerwaist) "  >> " else "     "
            // The ">>" marker flags orphaned seats so they stand out in the list.
            b.append(marker).append(s.seatId).append("  [").append(s.role).append("]  ")
             .append(zustand).append("  -  ").append(wer).appendLine()
        }
        // frei plus belegt always equals the number of register seats, and verwaist is a subset of
        // belegt.
        b.appendLine().append("frei: ").append(frei).append("   belegt: ").append(belegt)
         .append("   davon VERWAIST: ").append(verwaist).appendLine()
        if (verwaist > 0) {
            b.append("Verwaiste Sitze sind bezahlt, tragen aber keinen aktiven ")
             .append("Fahrer. Sie werden nie wieder angeboten.")
        }
        return b.toString()
    }

    /**
     * Zeigt pro Fahrzeug Endluecke, Bruchstellen der Kilometerkette samt
     * Deckung durch logbookGaps und Fahrten im Fenster, GAP-Fahrten,
     * Protokollzeilen der letzten 7 Tage und das Alt-Feld logbookGaps.
     *
     * [suchtext]: nur Fahrzeuge, deren Kennzeichen oder Bezeichnung der
     * Text enthaelt (Gross/Klein egal). Leer oder null: alle.
     */
    fun lueckenPruefen(suchtext: String?): String {
        val pw = PcSync.sessionPassword.ifBlank { Settings.password }
        if (pw.isBlank()) {
            return "ABBRUCH: kein Kennwort hinterlegt - diese Pruefung braucht den " +
                "WebDAV-Zugang (Einstellungen: Kennwort merken)."
        }
        val fleet = runCatching {
            WebDavSource(Settings.url, Settings.user, pw).loadFleet(Settings.base)
        }.getOrElse { return "ABBRUCH: Fuhrpark nicht erreichbar (${it.message})" }

        val dtf = SimpleDateFormat("dd.MM.yyyy HH:mm")
        // Timestamps of 0 or less print as "-" rather than a date.
        fun zeit(ts: Long) = if (ts > 0) dtf.format(Date(ts)) else "-"

        // The filter compares plate and name case-insensitively, and a null or blank search text
        // keeps every vehicle. Results are sorted by lowercase plate.
        val fahrzeuge = fleet.vehicles
            .filter {
                suchtext.isNullOrBlank() ||
                    it.numberplate.contains(suchtext, true) || it.name.contains(suchtext, true)
            }.sortedBy { it.numberplate.lowercase() }
        val b = StringBuilder()
        b.append("Geraetepakete: ").append(fleet.deviceCount)
            .append("   Fahrten gesamt: ").append(fleet.trips.size)
            .append("   logbookGaps gesamt: ").append(fleet.gaps.size).appendLine()
        // The totals header is still returned before the "no vehicle" message.
        if (fahrzeuge.isEmpty()) {
            return b.append(
                if (suchtext.isNullOrBlank()) "Kein Fahrzeug im Bestand."
                else "Kein Fahrzeug passt zu '$suchtext'.").toString()
        }

        for (v in fahrzeuge) {
            b.appendLine()
            b.append("=== ").append(v.numberplate).append("  ").append(v.name)
                .append("  (").append(v.uuid.take(8)).appendLine(")")

            // 1) Wo endet das Fahrzeug an der Strecke?
            val endLuecke = Analytics.endLuecken(fleet, v.uuid)
            // The highest end mileage counts only non-cancelled trips and prints -1 when there are
            // none. Only the km of the first end-gap entry is shown.
            b.append("  Tacho des Fahrzeugs: ").append(v.currentMileage)
                .append("   hoechstes Fahrtende: ")
                .append(fleet.trips.filter { it.vehicleUuid == v.uuid && !it.isCancelled }
                    .maxOfOrNull { it.endMileage } ?: -1L)
                .append("   Endluecke: ")
                .append(if (endLuecke.isEmpty()) "keine" else "${endLuecke[0].km} km")
                .appendLine()

            // 2) Bruchstellen der Kilometerkette
            val bruch = Analytics.ungedeckteLuecken(fleet, v.uuid, null, null)
            // Each break lists its time span, mileage span and km difference, followed by the gaps
            // and trips around it.
            b.append("  Bruchstellen der Kilometerkette: ").append(bruch.size).appendLine()
            for (lk in bruch) {
                b.append("    ").append(zeit(lk.vonTs)).append(" -> ").append(zeit(lk.bisTs))
                    .append("   ").append(lk.vonKm).append(" -> ").append(lk.bisKm)
                    .append("   Differenz ").append(lk.km).appendLine(" km")

                // welche logbookGaps ueberdecken die Luecke?
                val deckung = fleet.gaps.filter {
                    // A legacy gap covers a break when it belongs to the same vehicle and its
                    // mileage range overlaps the break according to Kette.ueberschneidet.
                    it.vehicleUuid == v.uuid &&
                        Kette.ueberschneidet(it.mileageFrom, it.mileageTo, lk.vonKm, lk.bisKm)
                }
                for (g in deckung) {
                    // The label depends on whether a trip with the same uuid exists in the fleet.
                    val alsFahrt = fleet.trips.any { it.uuid == g.uuid }
                    b.append("        logbookGaps deckt sie: ").append(g.mileageFrom)
                        .append(" -> ").append(g.mileageTo).append("  '").append(g.reason).append("'")
                        .append(if (alsFahrt) "  (auch als Fahrt vorhanden)"
                                else "  (NUR im gaps-Array - die Kettenpruefung sieht sie nicht!)")
                        .appendLine()
                }
                if (deckung.isEmpty()) b.appendLine("        keine Deckung im gaps-Array")

                // Nachbarn an der Bruchstelle - zeigt Duplikate/Entwuerfe
                val rand = 12L * 60 * 60 * 1000
                // Keeps this vehicle's trips, including drafts and cancelled ones, that overlap
                // the break widened by 12 hours on each side. For example, a trip ending 6 hours
                // before vonTs is still listed.
                val fenster = fleet.trips
                    .filter { it.vehicleUuid == v.uuid &&
                        it.endTs >= lk.vonTs - rand && it.startTs <= lk.bisTs + rand }
                    .let { Kette.sortiert(it) }
                b.append("        Fahrten im Fenster (auch Entwuerfe/Storno): ")
                    .append(fenster.size).appendLine()
                for (t in fenster) {
                    b.append("          ").append(zeit(t.startTs)).append(" -> ").append(zeit(t.endTs))
                        .append("  ").append(t.startMileage).append(" -> ").append(t.endMileage).append("  ")
                        .append(t.source.ifBlank { "-" })
                        .append(if (t.bookedAt == null) "  ENTWURF" else "")
                        .append(if (t.isCancelled) "  STORNO" else "")
                        .append("  ").append(t.uuid.take(8))
                        .append("  '").append(t.purpose).appendLine("'")
                }
            }

            // 3) GAP-Fahrten dieses Fahrzeugs
            val gapFahrten = fleet.trips.filter { it.vehicleUuid == v.uuid && it.isGap }
            // Gap trips are printed in start-time order with their booking and cancellation state.
            b.append("  GAP-Fahrten: ").append(gapFahrten.size).appendLine()
            for (g in gapFahrten.sortedBy { it.startTs }) {
                b.append("    ").append(zeit(g.startTs)).append(" -> ").append(zeit(g.endTs))
                    .append("   ").append(g.startMileage).append(" -> ").append(g.endMileage)
                    .append(if (g.bookedAt == null) "   NICHT GEBUCHT" else "   gebucht")
                    .append(if (g.isCancelled) "   STORNIERT" else "")
                    .append("   eingetragen ").append(zeit(g.createdAt))
                    .append("   '").append(g.purpose).appendLine("'")
            }

            // 4) Protokollzeilen zum Fahrzeug und seinen Fahrten der letzten 7 Tage
            val fahrtUuids = fleet.trips.filter { it.vehicleUuid == v.uuid }.map { it.uuid }.toHashSet()
            // 7 days before now, which is 604,800,000 ms.
            val seit = System.currentTimeMillis() - 7L * 24 * 3600_000
            val spuren = fleet.audit
                .filter { it.timestamp >= seit &&
                    (it.entityUuid == v.uuid || it.entityUuid in fahrtUuids) }
                .sortedBy { it.timestamp }
            // Every matching line is counted, but only the last 40 are printed; since the list is
            // sorted ascending, these are the newest.
            b.append("  Protokollzeilen der letzten 7 Tage: ").append(spuren.size)
                .appendLine(if (spuren.size > 40) "  (gezeigt: die letzten 40)" else "")
            for (a in spuren.takeLast(40)) {
                b.append("    ").append(zeit(a.timestamp)).append("  ").append(a.action)
                    .append("  ").append(a.entityType).append(" ").append(a.entityUuid.take(8))
                    .append("  Feld=").append(a.fieldPath ?: "-")
                    .append("  '").append(a.oldValue ?: "").append("' -> '")
                    .append(a.newValue ?: "").append("'")
                    .append("  ").append(a.userNote ?: "")
                    .appendLine()
            }

            // 5) Alt-Feld logbookGaps dieses Fahrzeugs
            val alt = fleet.gaps.filter { it.vehicleUuid == v.uuid }
            b.append("  logbookGaps (Alt-Feld): ").append(alt.size).appendLine()
            // Legacy gaps are sorted by start time. "NUR hier" marks gaps that have no trip with
            // the same uuid.
            for (g in alt.sortedBy { it.fromTs }) {
                val alsFahrt = fleet.trips.any { it.uuid == g.uuid }
                b.append("    ").append(zeit(g.fromTs)).append(" -> ").append(zeit(g.toTs))
                    .append("   ").append(g.mileageFrom).append(" -> ").append(g.mileageTo)
                    .append(if (alsFahrt) "   (als GAP-Fahrt vorhanden)" else "   (NUR hier)")
                    .append("   '").append(g.reason).appendLine("'")
            }
        }
        // The report holds one block per matching vehicle, in plate order.
        return b.toString()
    }
}
