/*
 * Manages vehicle records on the desktop: creating, editing, taking out of service, archiving,
 * restoring, deleting, attaching images and changing tyres. Each public operation checks
 * Settings.darfSchreiben, reloads the fleet with frisch() and validates against that state. It
 * then writes the changed fields and an audit entry inside one PcSync.stapel block, and calls
 * PcSync.hochladen afterwards. Results are a Kader.Fehler with a message key, or null for success
 * or when nothing changed. The status changes share the private aendere helper.
 */
package com.miritra.bordlog.desktop.data

import com.miritra.bordlog.desktop.ui.Gate
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fahrzeugverwaltung am PC: Anlegen, Ändern, Stilllegen, Archivieren, Wiederaufnehmen,
 * Löschen, Bilder und Reifenwechsel. Jede Änderung wird gestapelt, protokolliert und hochgeladen.
 */
object Fahrzeug {

    /**
     * Every operation calls this before validating, so checks run against the current stored state
     * rather than whatever the caller last showed.
     */
    private fun frisch(): Fleet = Kader.schreibGrundlage()

    /** Niedrigster km-Stand, den das Fahrzeug erreichen darf, ohne gebuchte Fahrten zu gefährden. */
    fun untergrenze(fleet: Fleet, v: Vehicle): Long {
        // Highest end mileage among this vehicle's non-cancelled trips; 0 when there are none.
        val ausFahrten = fleet.trips
            .filter { it.vehicleUuid == v.uuid && it.isCancelled.not() }
            .maxOfOrNull { it.endMileage } ?: 0L
        // Highest mileage among this vehicle's non-cancelled refuelings, again 0 when empty.
        val ausTankungen = fleet.refuelings
            .filter { it.vehicleUuid == v.uuid && it.isCancelled.not() }
            .maxOfOrNull { it.mileage } ?: 0L
        // Set of every trip uuid in the fleet; a gap whose uuid appears here is left out of the
        // gap maximum below.
        val ueberfuehrt = fleet.trips.mapTo(HashSet()) { it.uuid }
        // Highest mileageTo among this vehicle's gaps that have no trip with the same uuid.
        val ausLuecken = fleet.gaps
            .filter { it.vehicleUuid == v.uuid && it.uuid !in ueberfuehrt }
            .maxOfOrNull { it.mileageTo } ?: 0L

        // Example: initial 10000, trips up to 12500, refueling at 12300, open gap to 12800 gives
        // 12800; with no bookings at all the result is initialMileage.
        return maxOf(v.initialMileage, ausFahrten, ausTankungen, ausLuecken)
    }

    /**
     * Legt ein Fahrzeug an oder passt es an. Gibt null zurück, wenn gespeichert wurde
     * oder nichts geändert war.
     *
     * Ist [tachoUnveraendert] gesetzt, behält ein bestehendes Fahrzeug seinen bisherigen Tachostand.
     */
    fun speichere(
        uuid: String?,
        kennzeichen: String,
        name: String,
        kraftstoff: String,
        tacho: Long,
        tachoUnveraendert: Boolean,
        manuellerFaktor: String,
        btMac: String,
        freigegebeneFahrer: Set<String>,
        fahrerGeaendert: Boolean,
        gobdAus: Boolean,
        regime: String,
    ): Kader.Fehler? {
        // The write lock comes before any loading, so a locked installation never touches the
        // data.
        if (!Settings.darfSchreiben) return Kader.Fehler(Gate.schreibSperreText)

        // A load failure returns from speichere itself, because the return sits inside an inline
        // lambda.
        val fleet = runCatching { frisch() }.getOrElse { return Kader.ladefehler(it) }
        val basis = uuid?.let { id -> fleet.vehicles.firstOrNull { it.uuid == id } }
        // A uuid was given but the vehicle no longer exists in the fresh state, so the caller's
        // view is outdated.
        if (uuid != null && basis == null) return Kader.Fehler("sync.stand_anders")

        // Plate and name are checked only after the base lookup, so a vanished vehicle reports the
        // state error first.
        if (kennzeichen.isBlank() || name.isBlank()) return Kader.Fehler("veh_required")

        // Manueller Faktor: leer lassen oder ein zahlig positiver Wert in 0,5…2,0 — sonst Ablehnung.
        val manuell = manuellerFaktor.trim().ifBlank { null }?.let { s ->
            val wert = s.replace(',', '.').toDoubleOrNull()
            // Comma or dot decimals are accepted, so "1,25" becomes 1.25. "2,5" and non-numeric
            // text are rejected; NaN and infinity fail isFinite.
            if (wert == null || !wert.isFinite() || wert < 0.5 || wert > 2.0) {
                return Kader.Fehler("veh_factor_invalid")
            }
            // Auf drei Nachkommastellen runden.
            (wert * 1000).let { q -> Math.round(q) / 1000.0 }
        }

        // Kennzeichen-Treffer nur gegen AKTUELLE Fahrzeuge werten.
        val kennzeichenBeruehrt = basis == null ||
            basis.numberplate.trim().equals(kennzeichen.trim(), ignoreCase = true).not()
        // The duplicate search runs only for new vehicles or a changed plate, compared trimmed and
        // case-insensitively, so an unrelated edit is never blocked by an old clash.
        if (kennzeichenBeruehrt) {
            val doppelt = fleet.vehicles.any {
                // The vehicle itself and vehicles with archivedAt set are ignored; only active
                // plates count.
                it.uuid != uuid && it.archivedAt == null &&
                    it.numberplate.trim().equals(kennzeichen.trim(), ignoreCase = true)
            }
            if (doppelt) return Kader.Fehler("veh_plate_taken")
        }

        // With tachoUnveraendert an existing vehicle keeps currentMileage; a new vehicle always
        // takes the entered value.
        var tachoKm = if (tachoUnveraendert && basis != null) basis.currentMileage else tacho
        // The lower bound is checked only when a new value was entered for an existing vehicle.
        if (!tachoUnveraendert && basis != null && tachoKm < untergrenze(fleet, basis)) {
            // Nur eine in der Anzeige nicht sichtbare Abweichung wird still auf die Untergrenze angehoben.
            if (Units.fmt.odometerNum(tachoKm) != Units.fmt.odometerNum(untergrenze(fleet, basis))) {
                // The error carries the formatted bound so the message can show the minimum
                // allowed reading.
                return Kader.Fehler("veh_err_mileage_below_booked", Units.fmt.odometer(untergrenze(fleet, basis)))
            }
            // Reached only when both readings format to the same number, so the stored value
            // becomes exactly the bound.
            tachoKm = untergrenze(fleet, basis)
        }

        val jetzt = System.currentTimeMillis()
        // The driver selection is stored as a JSON array string of sorted uuids, so {"b","a"}
        // becomes ["a","b"] and the same selection always yields the same text; an empty selection
        // is stored as an empty string.
        val erlaubteFahrer = when {
            // Unveränderte Auswahl übernimmt den bisherigen Stand.
            !fahrerGeaendert && basis != null -> basis.allowedDriverUuids.orEmpty()
            freigegebeneFahrer.isEmpty() -> ""
            else -> JSONArray().also { arr -> freigegebeneFahrer.sorted().forEach { arr.put(it) } }.toString()
        }

        val felder = mutableMapOf<String, Any?>(
            "numberplate" to kennzeichen.trim(),
            "name" to name.trim(),
            "fueltype" to kraftstoff,
            "currentMileage" to tachoKm,
            "allowedDriverUuids" to erlaubteFahrer,
            "btMac" to btMac.trim(),
        )
        if (basis != null) {
            // Zeitstempel liegen stets nach dem bisherigen Stand.
            if (tachoKm != basis.currentMileage) {
                // Example: stored 5000 and clock 4000 gives 5001, so a slow clock still moves the
                // timestamp forward.
                felder["mileageCorrectedAt"] = maxOf(jetzt, basis.mileageCorrectedAt + 1)
            }
            if (manuell != basis.manualCorrectionFactor) {
                // Clearing the factor writes JSONObject.NULL as the field value rather than
                // omitting the key.
                felder["manualCorrectionFactor"] = manuell ?: JSONObject.NULL
                // A missing previous timestamp counts as 0, so the new value is at least 1.
                felder["manualFactorSetAt"] = maxOf(jetzt, (basis.manualFactorSetAt ?: 0L) + 1)
            }
        } else {
            // A new vehicle starts with the entered reading as both initial and current mileage, a
            // learned factor of 1.0 and zero samples.
            felder["initialMileage"] = tachoKm
            felder["createdAt"] = jetzt
            felder["correctionFactor"] = 1.0
            felder["factorSamples"] = 0
            if (manuell != null) {
                felder["manualCorrectionFactor"] = manuell
                felder["manualFactorSetAt"] = jetzt
            }
        }

        // Once set, gobdDisabledAt is carried forward unchanged and the gobdAus flag is ignored,
        // so this method cannot switch GoBD back on.
        val bereitsAus = basis?.gobdDisabledAt
        if (bereitsAus != null) {
            felder["gobdDisabledAt"] = bereitsAus
        } else if (gobdAus) {
            felder["gobdDisabledAt"] = jetzt
        }
        // Steuerregime nur setzen, solange GoBD nicht abgeschaltet ist oder wird.
        if (bereitsAus == null && gobdAus.not() && regime.isNotBlank()) {
            felder["taxRegime"] = regime
        }

        // When every field matches the stored record, nothing is written, audited or uploaded.
        if (basis != null && PcSync.unveraendert(basis.raw, felder)) return null

        // New vehicles get a random UUID here; the same id is used for the record and its audit
        // entries.
        val id = uuid ?: UUID.randomUUID().toString()
        // For a new vehicle, or one with blank stored JSON, the base is a minimal object holding
        // only the uuid.
        val rohBasis = basis?.raw?.ifBlank { null } ?: JSONObject().put("uuid", id).toString()

        // If the batch throws, the error is logged and "ref.speichern_fehl" is returned. If only
        // the following upload fails, the batch is not undone and "sync.upload_fail" is returned.
        return runCatching {
            PcSync.stapel {
                PcSync.upsertFahrzeug(id, rohBasis, felder)
                PcSync.audit(
                    id,
                    if (basis == null) "CREATE" else "UPDATE",
                    (if (basis == null) "Fahrzeug \"" else "Fahrzeug geändert: \"") + kennzeichen.trim() + "\" (PC)",
                    null, null, "Vehicle",
                )
                // Field-level audit entries are added only for an existing vehicle whose mileage
                // or manual factor actually changed.
                if (basis != null && tachoKm != basis.currentMileage) {
                    PcSync.auditFeld(id, "Vehicle", "Tachostand", basis.currentMileage.toString(), tachoKm.toString())
                }
                if (basis != null && manuell != basis.manualCorrectionFactor) {
                    PcSync.auditFeld(
                        id, "Vehicle", "km-Faktor",
                        basis.manualCorrectionFactor?.toString(), manuell?.toString(),
                    )
                }
                // GOBD_OFF is logged only on the first switch-off, matching the gobdDisabledAt
                // carry-over above.
                if (bereitsAus == null && gobdAus) {
                    PcSync.audit(
                        id, "GOBD_OFF",
                        "GoBD-Modus abgeschaltet — Fahrten dieses Fahrzeugs sind ab hier ohne " +
                            "Festschreibung änderbar (PC)",
                        null, null, "Vehicle",
                    )
                }
            }
        }.fold(
            onSuccess = {
                runCatching { PcSync.hochladen() }.exceptionOrNull()?.let { Kader.Fehler("sync.upload_fail") }
            },
            onFailure = {
                ErrorLog.log("Fahrzeug", it)
                Kader.Fehler("ref.speichern_fehl")
            },
        )
    }

    /** Legt ein Fahrzeug still; das letzte aktive Fahrzeug bleibt in Betrieb. */
    fun legeStill(uuid: String): Kader.Fehler? {
        if (!Settings.darfSchreiben) return Kader.Fehler(Gate.schreibSperreText)
        val fleet = runCatching { frisch() }.getOrElse { return Kader.ladefehler(it) }
        val v = fleet.vehicles.firstOrNull { it.uuid == uuid }
        // An unknown uuid passes this check with a null v; aendere then reports the state error.
        if (v?.archivedAt != null) return Kader.Fehler("sync.stand_anders")
        // Refuses when no other active vehicle exists, so at least one stays in service.
        if (fleet.vehicles.none { it.archivedAt == null && it.uuid != uuid }) {
            return Kader.Fehler("veh_archive_last")
        }
        // Sets archivedAt and clears btMac; the fleet already loaded is passed on, so aendere does
        // not reload it.
        return aendere(uuid, "ARCHIVE",
            mapOf("archivedAt" to System.currentTimeMillis(), "btMac" to ""), fleet) { v ->
            "Fahrzeug \"${v.numberplate}\" stillgelegt"
        }
    }

    /** Nimmt ein stillgelegtes ODER ins Archiv gelegtes Fahrzeug wieder in Betrieb. */
    fun nimmInBetrieb(uuid: String): Kader.Fehler? {
        if (!Settings.darfSchreiben) return Kader.Fehler(Gate.schreibSperreText)
        val fleet = runCatching { frisch() }.getOrElse { return Kader.ladefehler(it) }
        val v = fleet.vehicles.firstOrNull { it.uuid == uuid }
            ?: return Kader.Fehler("sync.stand_anders")
        // Only a vehicle that is taken out of service or archived can be restored; an active one
        // means the caller's state is outdated.
        if (v.archivedAt == null && v.isInArchive.not()) return Kader.Fehler("sync.stand_anders")

        // A restored vehicle must not share its plate, ignoring case and surrounding spaces, with
        // an active vehicle.
        val doppelt = fleet.vehicles.any {
            it.uuid != uuid && it.archivedAt == null &&
                it.numberplate.trim().equals(v.numberplate.trim(), ignoreCase = true)
        }
        if (doppelt) return Kader.Fehler("veh_plate_taken")

        // Both archivedAt and inArchiveAt are cleared, so the vehicle returns straight to active
        // from either stage.
        return aendere(uuid, "RESTORE",
            mapOf("archivedAt" to JSONObject.NULL, "inArchiveAt" to JSONObject.NULL), fleet) { fz ->
            "Fahrzeug \"${fz.numberplate}\" wieder in Betrieb genommen"
        }
    }

    /** Schiebt ein stillgelegtes Fahrzeug ins Archiv. */
    fun legeInsArchiv(uuid: String): Kader.Fehler? {
        if (!Settings.darfSchreiben) return Kader.Fehler(Gate.schreibSperreText)
        val fleet = runCatching { frisch() }.getOrElse { return Kader.ladefehler(it) }
        val v = fleet.vehicles.firstOrNull { it.uuid == uuid }
        // The order is active, then taken out of service, then archive; an active or already
        // archived vehicle is refused.
        if (v == null || v.archivedAt == null || v.isInArchive) return Kader.Fehler("sync.stand_anders")
        return aendere(uuid, "TO_ARCHIVE", mapOf("inArchiveAt" to System.currentTimeMillis()), fleet) { fz ->
            "Fahrzeug \"${fz.numberplate}\" ins Archiv gelegt"
        }
    }

    /** Löscht ein Fahrzeug endgültig — nur erlaubt, wenn es weder Fahrten noch Tankungen hat. */
    fun loesche(uuid: String): Kader.Fehler? {
        if (!Settings.darfSchreiben) return Kader.Fehler(Gate.schreibSperreText)
        val fleet = runCatching { frisch() }.getOrElse { return Kader.ladefehler(it) }
        val v = fleet.vehicles.firstOrNull { it.uuid == uuid }
            ?: return Kader.Fehler("sync.stand_anders")
        // Any vehicle in alleFahrtFahrzeuge, or with any refueling including cancelled ones,
        // counts as used and cannot be deleted.
        val benutzt = uuid in fleet.alleFahrtFahrzeuge || fleet.refuelings.any { it.vehicleUuid == uuid }
        if (benutzt) return Kader.Fehler("drivers_delete_failed")

        return runCatching {
            PcSync.stapel {
                // Removal and its DELETE audit share one batch, so both are written together.
                PcSync.entferneFahrzeug(uuid)
                PcSync.audit(uuid, "DELETE", "Fahrzeug \"${v.numberplate}\" endgültig gelöscht (PC)", null, null, "Vehicle")
            }
        }.fold(
            onSuccess = {
                runCatching { PcSync.hochladen() }.exceptionOrNull()?.let { Kader.Fehler("sync.upload_fail") }
            },
            onFailure = {
                ErrorLog.log("Fahrzeug", it)
                Kader.Fehler("ref.speichern_fehl")
            },
        )
    }

    /**
     * Lädt ein Fahrzeug- oder Scheinfoto hoch und trägt es am Fahrzeug nach.
     * [feld] ist das Zielfeld; alles außer "photoRemotePath" gilt als Fahrzeugschein.
     */
    fun setzeBild(uuid: String, feld: String, datei: File): Kader.Fehler? {
        if (!Settings.darfSchreiben) return Kader.Fehler(Gate.schreibSperreText)
        val fleet = runCatching { frisch() }.getOrElse { return Kader.ladefehler(it) }
        if (fleet.vehicles.none { it.uuid == uuid }) return Kader.Fehler("sync.stand_anders")

        // Any field name other than "photoRemotePath" is uploaded and audited as a registration
        // document.
        val schein = feld != "photoRemotePath"
        // The file is uploaded before the record is touched; an upload failure is logged and
        // nothing is written.
        val pfad = runCatching { Medien.ladeHoch(datei, schein) }
            .onFailure { ErrorLog.log("Medien", it) }
            .getOrElse { return Kader.Fehler("err.upload_nichts") }
        // Nach dem Upload den Stand frisch laden.
        val frischNachUpload = runCatching { frisch() }.getOrElse { return Kader.ladefehler(it) }
        val vNeu = frischNachUpload.vehicles.firstOrNull { it.uuid == uuid }
            ?: return Kader.Fehler("sync.stand_anders")

        return runCatching {
            PcSync.stapel {
                // Only the target field is changed, and it receives the path returned by the
                // upload.
                PcSync.upsertFahrzeug(uuid, vNeu.raw, mapOf(feld to pfad))
                PcSync.audit(uuid, "UPDATE", (if (schein) "Fahrzeugschein" else "Fahrzeugbild") +
                    " für \"${vNeu.numberplate}\" hinterlegt (PC)", null, null, "Vehicle")
            }
        }.fold(
            onSuccess = {
                runCatching { PcSync.hochladen() }.exceptionOrNull()?.let { Kader.Fehler("sync.upload_fail") }
            },
            onFailure = {
                ErrorLog.log("Fahrzeug", it)
                Kader.Fehler("ref.speichern_fehl")
            },
        )
    }

    /** Wie [setzeBild], aber für ein Bild aus dem Speicher; es wird als JPEG zwischengespeichert. */
    fun setzeBildAusSpeicher(uuid: String, feld: String, bild: BufferedImage): Kader.Fehler? {
        if (!Settings.darfSchreiben) return Kader.Fehler(Gate.schreibSperreText)
        // The temporary file is deleted after every outcome, including failures, and an error
        // during deletion is swallowed.
        val tmp = File.createTempFile("bordlog-gedreht", ".jpg")
        return runCatching {
            // ImageIO.write returns false when no JPEG writer fits the image; check turns that
            // into an exception, which is logged and reported as a save error.
            check(ImageIO.write(bild, "jpg", tmp)) { "kein JPEG-Schreiber für dieses Bild" }
            setzeBild(uuid, feld, tmp)
        }.getOrElse {
            ErrorLog.log("Bild", it)
            Kader.Fehler("ref.speichern_fehl")
        }.also { runCatching { tmp.delete() } }
    }

    /** Alten Satz als demontiert stempeln, neuen montieren. */
    fun wechsleReifen(
        vehicleUuid: String,
        art: String,
        bezeichnung: String,
        groesseVorn: String,
        groesseHinten: String,
    ): Kader.Fehler? {
        if (!Settings.darfSchreiben) return Kader.Fehler(Gate.schreibSperreText)
        val fleet = runCatching { frisch() }.getOrElse { return Kader.ladefehler(it) }
        if (fleet.vehicles.none { it.uuid == vehicleUuid }) return Kader.Fehler("sync.stand_anders")

        val jetzt = System.currentTimeMillis()
        val neu = UUID.randomUUID().toString()
        return runCatching {
            PcSync.stapel {
                // Every tyre set of this vehicle that is currently mounted is stamped with
                // removedAt, using the same instant as the new set's mountedAt.
                fleet.tyreSets.filter { it.vehicleUuid == vehicleUuid && it.montiert }
                    .forEach { alt ->
                        PcSync.upsertReifen(alt.uuid, alt.raw.ifBlank { null }, mapOf("removedAt" to jetzt))
                    }
                // The new set starts without base JSON; blank sizes are stored as null.
                PcSync.upsertReifen(neu, null, mapOf(
                    "vehicleUuid" to vehicleUuid, "kind" to art,
                    "name" to bezeichnung.trim(),
                    "sizeFront" to groesseVorn.trim().ifBlank { null },
                    "sizeRear" to groesseHinten.trim().ifBlank { null },
                    "mountedAt" to jetzt,
                ))
                // When the name is blank, the audit text falls back to the kind.
                PcSync.audit(vehicleUuid, "UPDATE",
                    "Reifenwechsel erfasst: " + bezeichnung.trim().ifBlank { art } + " (PC)", null, null, "Vehicle")
            }
        }.fold(
            onSuccess = {
                runCatching { PcSync.hochladen() }.exceptionOrNull()?.let { Kader.Fehler("sync.upload_fail") }
            },
            onFailure = {
                ErrorLog.log("Reifen", it)
                Kader.Fehler("ref.speichern_fehl")
            },
        )
    }

    /**
     * Applies a fixed field map to one vehicle and logs the action with the note built from the
     * vehicle, then uploads. Callers may pass a fleet they have already loaded and validated.
     */
    private fun aendere(
        uuid: String, aktion: String, felder: Map<String, Any?>,
        fleetVorab: Fleet? = null, notiz: (Vehicle) -> String,
    ): Kader.Fehler? {
        if (!Settings.darfSchreiben) return Kader.Fehler(Gate.schreibSperreText)
        // A fleet passed in is reused; otherwise the state is loaded here.
        val fleet = fleetVorab ?: runCatching { frisch() }.getOrElse { return Kader.ladefehler(it) }
        val v = fleet.vehicles.firstOrNull { it.uuid == uuid } ?: return Kader.Fehler("sync.stand_anders")
        // Unlike speichere, a blank stored record is refused instead of being rebuilt from the
        // uuid.
        if (v.raw.isBlank()) return Kader.Fehler("sync.stand_anders")

        return runCatching {
            PcSync.stapel {
                PcSync.upsertFahrzeug(uuid, v.raw, felder)
                PcSync.audit(uuid, aktion, notiz(v) + " (PC)", null, null, "Vehicle")
            }
        }.fold(
            onSuccess = {
                runCatching { PcSync.hochladen() }.exceptionOrNull()?.let { Kader.Fehler("sync.upload_fail") }
            },
            onFailure = {
                ErrorLog.log("Fahrzeug", it)
                Kader.Fehler("ref.speichern_fehl")
            },
        )
    }
}
