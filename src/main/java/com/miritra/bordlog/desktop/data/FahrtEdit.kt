/*
 * Validates an edit to one trip against freshly loaded fleet data. If it passes, it writes only
 * the changed fields, plus one audit entry per changed field, through PcSync and then uploads.
 * Null input fields keep the stored values, so every check runs on the merged trip. On
 * chain-checked vehicles the trip is placed among its vehicle's trips and gaps, which rejects
 * odometer jumps and new time overlaps. A mismatch between readings and distance is only a soft
 * warning that erzwinge overrides.
 */
package com.miritra.bordlog.desktop.data

import com.miritra.bordlog.desktop.ui.Gate
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.abs

/**
 * Bearbeiten einer Fahrt. Geschrieben wird auf den Bestand aus [Kader.schreibGrundlage];
 * geprüft werden Km-Kette ([Kette]), Überlappungen und die Plausibilität der Strecke.
 * Die geänderten Felder und ihr Audit gehen über [PcSync].
 */
object FahrtEdit {

    /** Obergrenze für eine frei eingegebene Strecke. */
    private const val MAX_TRIP_KM = 5000.0

    /**
     * Das Eingabe-Modell; `null` heißt „unverändert".
     *
     * @property fahrerGeaendert der Fahrer wurde ausdrücklich geändert – eine einfache
     *   null-Prüfung auf [fahrerUuid] reicht dafür nicht.
     */
    data class Eingabe(
        val startTs: Long? = null,
        val endTs: Long? = null,
        val startKm: Long? = null,
        val endKm: Long? = null,
        val streckeKm: Double? = null,
        val kategorie: String? = null,
        val fahrerUuid: String? = null,
        val fahrerGeaendert: Boolean = false,
        val zweck: String? = null,
        val partner: String? = null,
        val route: String? = null,
        val startAdr: String? = null,
        val zielAdr: String? = null,
    ) {
        /** leere Rueckgabe aus dem Dialog: die Fahrt bleibt unberuehrt. */
        val leer: Boolean
            get() = startTs == null && endTs == null && startKm == null && endKm == null &&
                    streckeKm == null && kategorie == null && !fahrerGeaendert &&
                    zweck == null && partner == null && route == null &&
                    startAdr == null && zielAdr == null
    }

    /**
     * Ok also covers edits where nothing needed writing, so a no-op and a real save look alike to
     * the caller.
     */
    sealed class Ergebnis {
        data object Ok : Ergebnis()

        /**
         * Die Plausibilitaetswarnung: Differenz Km gegen die Strecke.
         * Weich – mit `erzwinge` wird trotzdem gespeichert.
         */
        data object KmWarnung : Ergebnis()

        /** harte Ablehnung – meldungKey ist ein I18n-Key fuer die Meldungszeile. */
        data class Fehler(val meldungKey: String) : Ergebnis()
    }

    /**
     * Checks run in order and any failure returns at once, so nothing is written unless every
     * check passed; erzwinge only skips the KmWarnung, never a Fehler.
     */
    fun speichere(uuid: String, e: Eingabe, erzwinge: Boolean): Ergebnis {
        if (!Settings.darfSchreiben) return Ergebnis.Fehler(Gate.schreibSperreText)
        // Returns before anything is loaded.
        if (e.leer) return Ergebnis.Ok

        // The write basis is loaded fresh on each call; an incomplete stock gets its own key, and
        // any other failure gets sync.live_fail.
        val fleet = runCatching { Kader.schreibGrundlage() }.getOrElse {
            return Ergebnis.Fehler(
                if (it is Kader.BestandUnvollstaendig) "sync.unvollstaendig" else "sync.live_fail"
            )
        }
        val t = fleet.trips.firstOrNull { it.uuid == uuid }
            ?: return Ergebnis.Fehler("sync.stand_anders")
        if (t.isCancelled) return Ergebnis.Fehler("fahrt.storniert")
        if (t.raw.isBlank()) return Ergebnis.Fehler("sync.stand_anders")

        // startKm and endKm stay var because the chain check below may snap them to a neighbour's
        // reading.
        val startTs = e.startTs ?: t.startTs
        val endTs = e.endTs ?: t.endTs
        var startKm = e.startKm ?: t.startMileage
        var endKm = e.endKm ?: t.endMileage

        val kategorie = e.kategorie ?: t.categoryKey
        val zweck = e.zweck ?: t.purpose
        val partner = e.partner ?: t.businessPartner.orEmpty()
        val route = e.route ?: t.route.orEmpty()
        val startAdr = e.startAdr ?: t.startAddress
        val zielAdr = e.zielAdr ?: t.endAddress

        // Runs on merged values, so an entered end time earlier than the stored start time also
        // fails.
        if (endTs < startTs || startKm < 0L || endKm < startKm) return Ergebnis.Fehler("fahrt.ungueltig")
        val strecke: Double
        // A gap always keeps distance 0, ignores an entered distance and skips the km warning.
        if (t.isGap) {
            strecke = 0.0
        } else {
            strecke = e.streckeKm ?: t.distanceKm
            // Only an entered distance is range-checked, to (0, MAX_TRIP_KM]: 0 and 5000.1 fail,
            // while a stored value is not checked again.
            if (e.streckeKm != null) {
                if (strecke > MAX_TRIP_KM) return Ergebnis.Fehler("fahrt.ungueltig")
                if (strecke <= 0) return Ergebnis.Fehler("fahrt.ungueltig")
            }
        }

        // Reihenfolge in der Kette: Startzeit, dann Endzeit, dann uuid
        fun liegtDavor(startTs: Long, endTs: Long, uuid: String, o: Trip): Boolean =
            if (o.startTs != startTs) o.startTs < startTs
            else if (o.endTs != endTs) o.endTs < endTs
            else o.uuid < uuid

        // Same order as liegtDavor but with the stored times, to find the neighbours the trip had
        // before the edit.
        fun lagDavorAlt(t: Trip, uuid: String, o: Trip): Boolean =
            if (o.startTs != t.startTs) o.startTs < t.startTs
            else if (o.endTs != t.endTs) o.endTs < t.endTs
            else o.uuid < uuid

        // Ketten-Regeln nur bei GoBD-Fahrzeugen
        if (fleet.vehicleByUuid[t.vehicleUuid]?.isGobd != false) {
            // Also reached when the vehicle is missing from vehicleByUuid, since only isGobd false
            // skips it. The edited trip and cancelled trips stay out of the chain.
            val fahrten = fleet.trips
                .filter { it.vehicleUuid == t.vehicleUuid && it.uuid != uuid && !it.isCancelled }
            // A gap is skipped whenever any trip carries its uuid, so no uuid enters the chain
            // twice.
            val luecken = fleet.gaps.filter {
                it.vehicleUuid == t.vehicleUuid && fleet.trips.none { x -> x.uuid == it.uuid }
            }
            // Luecken als Platzhalter-Fahrten, damit sie in derselben Kette stehen
            val luckenSynth = luecken.map {
                Trip(it.uuid, 0L, it.vehicleUuid, null, null, "", it.reason,
                    null, null, 0.0, 0.0, 1.0, it.mileageFrom, it.mileageTo, it.fromTs, "",
                    it.toTs, "", "GAP", it.createdAt, 0L, null, null, null,
                    it.createdAt, false, null)
            }
            val kette = Kette.sortiert(fahrten + luckenSynth)
            // Neighbours are found by list position: the last entry ordered before the new times
            // and the first one not before them.
            val vorherNun = kette.lastOrNull { liegtDavor(startTs, endTs, uuid, it) }
            val danachNun = kette.firstOrNull { !liegtDavor(startTs, endTs, uuid, it) }

            // Km-jump rules apply only when a reading or a time was entered.
            val plausibilisieren = e.startKm != null || e.endKm != null || e.startTs != null || e.endTs != null

            val vorherAlt = kette.lastOrNull { lagDavorAlt(t, uuid, it) }
            val danachAlt = kette.firstOrNull { !lagDavorAlt(t, uuid, it) }

            // Km-Spruenge gegenueber den Nachbarn, vor und nach der Aenderung
            val rueckKmAlt = if (vorherAlt != null) {
                (vorherAlt.endMileage - t.startMileage).coerceAtLeast(0L) } else 0L
            val vorKmAlt = if (danachAlt != null) {
                (t.endMileage - danachAlt.startMileage).coerceAtLeast(0L) } else 0L
            // Jumps are reading overlaps clamped at 0: a previous end of 12500 and a new start of
            // 12480 give rueckKmNeu 20, while a start of 12510 gives 0.
            val rueckKmNeu = if (vorherNun != null) {
                (vorherNun.endMileage - startKm).coerceAtLeast(0L) } else 0L
            val vorKmNeu = if (danachNun != null) {
                (endKm - danachNun.startMileage).coerceAtLeast(0L) } else 0L

            // Fails only for a jump that is new or larger than before, so an existing jump does
            // not block unrelated edits. An entered start that formats like the previous end via
            // Units.fmt.odometerNum is instead replaced by that exact reading.
            if (plausibilisieren && rueckKmNeu > 0 && rueckKmNeu > rueckKmAlt && vorherNun != null) {
                if (e.startKm == null || Units.fmt.odometerNum(startKm) != Units.fmt.odometerNum(vorherNun.endMileage))
                    return Ergebnis.Fehler("fahrt.rueckwaerts")
                startKm = vorherNun.endMileage
            }
            // Same rule forwards, against the next entry's start reading.
            if (plausibilisieren && vorKmNeu > 0 && vorKmNeu > vorKmAlt && danachNun != null) {
                if (e.endKm == null || Units.fmt.odometerNum(endKm) != Units.fmt.odometerNum(danachNun.startMileage))
                    return Ergebnis.Fehler("fahrt.vorwaerts")
                endKm = danachNun.startMileage
            }
            // Snapping can push startKm past endKm, so the order is checked again.
            if (endKm < startKm) return Ergebnis.Fehler("fahrt.ungueltig")

            // Abgelehnt werden nur Ueberlappungen, die durch diese Aenderung neu entstehen.
            if (e.startTs != null || e.endTs != null) {
                // Bounds are strict, so entries that only touch the start or end time don't count.
                // Overlaps already present with the stored times are tolerated; only a newly
                // overlapping entry rejects the edit.
                val vorher = kette.asSequence()
                    .filter { it.startTs < t.endTs && it.endTs > t.startTs }
                    .map { it.uuid }.toHashSet()
                val neu = kette.filter { it.startTs < endTs && it.endTs > startTs }
                if (neu.any { it.uuid !in vorher }) return Ergebnis.Fehler("fahrt.ueberlapp")
            }
        }

        // Plausibilitaet: Differenz Km gegen die Strecke
        if (!t.isGap && !erzwinge &&
            (e.startKm != null || e.endKm != null || e.streckeKm != null) &&
            abs(endKm - startKm - strecke) >= 0.5) {
            // Applies to every vehicle. Example: readings 100 to 150 with distance 48.7 differ by
            // 1.3 and warn, while 49.6 differs by 0.4 and passes.
            return Ergebnis.KmWarnung
        }

        val diffs = ArrayList<Triple<String, String?, String?>>()

        // Compares string forms, so values that print alike add no entry.
        fun diff(diffs: ArrayList<Triple<String, String?, String?>>, pfad: String, alt: Any?, neu: Any?) {
            val a = alt?.toString()
            val n = neu?.toString()
            if (a != n) diffs.add(Triple(pfad, a, n))
        }

        // Needs the flag, a non-null uuid and a different driver; a null driver is never written.
        val fahrerWirklich = e.fahrerGeaendert && e.fahrerUuid != null && e.fahrerUuid != t.driverUuid
        var driver: Driver? = null
        if (fahrerWirklich) {
            driver = e.fahrerUuid.let { fleet.driverByUuid[it] }
            if (driver == null) return Ergebnis.Fehler("sync.stand_anders")
        }
        if (fahrerWirklich) diffs.add(Triple("Fahrer", Export.fahrerName(fleet, t), driver?.name))
        if (e.kategorie != null) diff(diffs, "Kategorie", t.categoryKey, kategorie)
        if (e.zweck != null) diff(diffs, "Reisezweck", t.purpose, zweck)
        if (e.partner != null) diff(diffs, "Geschäftspartner", t.businessPartner.orEmpty(), partner)
        if (e.route != null) diff(diffs, "Reiseroute", t.route.orEmpty(), route)
        if (e.startKm != null) diff(diffs, "Startkilometer", t.startMileage, startKm)
        if (e.endKm != null) diff(diffs, "Endkilometer", t.endMileage, endKm)
        val streckeAnders = e.streckeKm != null && t.distanceKm != strecke
        if (streckeAnders) {
            diffs.add(Triple("Strecke",
                "${Units.fmt.distanceNum(t.distanceKm)} ${Units.fmt.distanceLabel}",
                "${Units.fmt.distanceNum(strecke)} ${Units.fmt.distanceLabel}"))
        }

        // Zeiten gelten nur als geaendert, wenn sie sich in der Anzeige (Minuten) unterscheiden
        val fmtZeit = SimpleDateFormat("dd.MM.yyyy HH:mm")
        // Minute precision in the JVM's default time zone: moving 10:15:20 to 10:15:50 counts as
        // unchanged and is neither audited nor written.
        val startZeitAnders = e.startTs != null && fmtZeit.format(Date(t.startTs)) != fmtZeit.format(Date(startTs))
        val endZeitAnders = e.endTs != null && fmtZeit.format(Date(t.endTs)) != fmtZeit.format(Date(endTs))
        if (startZeitAnders) diffs.add(Triple("Startzeit", fmtZeit.format(Date(t.startTs)), fmtZeit.format(Date(startTs))))
        if (endZeitAnders) diffs.add(Triple("Endzeit", fmtZeit.format(Date(t.endTs)), fmtZeit.format(Date(endTs))))

        if (e.startAdr != null) diff(diffs, "Startadresse", t.startAddress, startAdr)
        if (e.zielAdr != null) diff(diffs, "Zieladresse", t.endAddress, zielAdr)
        // No real change means no write and no upload.
        if (diffs.isEmpty()) return Ergebnis.Ok

        // Entered readings are written even when unchanged, while times and distance go in only
        // when changed.
        val felder = mutableMapOf<String, Any?>()
        if (startZeitAnders) felder["startTs"] = startTs
        if (endZeitAnders) felder["endTs"] = endTs
        if (e.startKm != null) felder["startMileage"] = startKm
        if (e.endKm != null) felder["endMileage"] = endKm
        if (streckeAnders) felder["distanceKm"] = strecke
        if (e.kategorie != null) felder["categoryKey"] = kategorie
        if (e.zweck != null) felder["purpose"] = zweck
        if (e.partner != null) felder["businessPartner"] = partner
        if (e.route != null) felder["route"] = route
        if (e.startAdr != null) felder["startAddress"] = startAdr
        if (e.zielAdr != null) felder["endAddress"] = zielAdr
        if (fahrerWirklich) {
            e.fahrerUuid.let {
                felder["driverUuid"] = it
                felder["driverName"] = null
            }
        }
        // vorhandene Zeitstempel werden unveraendert mitgeschrieben
        t.lockedAt?.let { felder["lockedAt"] = it }
        // bookedAt is resent only for non-legacy bookings, which also clears staging.
        if (t.bookedAt != null && !t.bookedLegacy) {
            felder["bookedAt"] = t.bookedAt
            felder["staging"] = null
        }
        t.cancelledAt?.let { felder["cancelledAt"] = it }

        // Upsert and audit entries run in one PcSync.stapel call; any exception is logged and
        // reported as a save failure.
        runCatching {
            PcSync.stapel {
                PcSync.upsertFahrt(uuid, t.raw, felder)
                for ((pfad, alt, neu) in diffs) {
                    PcSync.auditFeld(uuid, "Trip", pfad, alt, neu)
                }
            }
        }.onFailure {
            ErrorLog.log("FahrtEdit", it)
            return Ergebnis.Fehler("ref.speichern_fehl")
        }

        // Upload follows only a successful write; if the upload fails, nothing here undoes that
        // write.
        return runCatching { PcSync.hochladen() }.fold(
            onSuccess = { Ergebnis.Ok },
            onFailure = { Ergebnis.Fehler("sync.upload_fail") },
        )
    }
}
