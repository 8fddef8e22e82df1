package com.miritra.bordlog.desktop.data

import org.json.JSONObject

/**
 * Parst Zustandspakete der Android-App (Format 1) und führt mehrere Pakete zu einem [Fleet]
 * zusammen.
 *
 * Merge-Regeln:
 *  - Je uuid gewinnt die Fassung mit dem neuesten updatedAt.
 *  - Fahrten/Belege: Ist GoBD für das Fahrzeug aktiv, gewinnt nur unter den gesperrten
 *    Fassungen (lockedAt != null), sofern es welche gibt.
 *  - Fehlen dem Gewinner Buchungs-, Storno- oder Sperrzeitpunkt, gilt der früheste aller Fassungen.
 *  - Fahrzeuge: Lernfaktor von der Fassung mit den meisten Samples, manueller Faktor von der
 *    zuletzt gesetzten, GoBD-Abschaltung = frühester Zeitpunkt, km = höchster Stand der
 *    neuesten Korrektur.
 *  - Verbrauchsflaggen: neueste [VerbrauchsFlagge.updatedAt] je Beleg.
 *  - Reifensätze und Fahrer: neueste updatedAt. Logbuchlücken und Audit: uuid-Vereinigung.
 */
object StatePackage {

    /**
     * Only an exact match is accepted. Newer formats are rejected too.
     */
    const val SUPPORTED_FORMAT = 1

    /** Löschmengen eines Pakets; [drivers]: UUID → Name (leer, wenn kein Name mitgeliefert wurde). */
    data class Tombstones(
        val vehicles: Set<String> = emptySet(),
        val trips: Set<String> = emptySet(),
        val drivers: Map<String, String> = emptyMap(),
    )

    /**
     * Parst ein Zustandspaket; `deviceId` (leer ⇒ "?") und `exportedAt` landen in [Fleet.packages].
     * @throws UnsupportedFormatException bei unbekanntem/fehlendem `format`.
     * @throws org.json.JSONException bei kaputtem JSON.
     */
    fun parse(raw: String): Fleet {
        val root = JSONObject(raw)
        /**
         * A missing or non-numeric format reads as -1 and is rejected.
         */
        val format = root.optInt("format", -1)
        if (format != SUPPORTED_FORMAT) throw UnsupportedFormatException(format)

        /**
         * A missing uuid throws a JSONException and fails the whole parse for vehicles, drivers,
         * trips, refuelings, tyre sets and gaps. Flags and audit entries skip such entries instead.
         */
        val vehicles = root.arr("vehicles").map { o ->
            Vehicle(
                uuid = o.getString("uuid"),
                numberplate = o.optString("numberplate"),
                name = o.optString("name"),
                fueltype = o.optStringOrNull("fueltype"),
                initialMileage = o.optLong("initialMileage"),
                currentMileage = o.optLong("currentMileage"),
                mileageCorrectedAt = o.optLong("mileageCorrectedAt"),
                taxRegime = o.optStringOrNull("taxRegime"),
                photoRemotePath = o.optStringOrNull("photoRemotePath"),
                regFrontRemotePath = o.optStringOrNull("regFrontRemotePath"),
                regBackRemotePath = o.optStringOrNull("regBackRemotePath"),
                btMac = o.optStringOrNull("btMac"),
                allowedDriverUuids = o.optStringOrNull("allowedDriverUuids"),
                correctionFactor = o.optDouble("correctionFactor", 1.0),
                factorSamples = o.optInt("factorSamples", 0),
                manualCorrectionFactor = if (o.has("manualCorrectionFactor") &&
                    !o.isNull("manualCorrectionFactor")
                ) o.optDouble("manualCorrectionFactor").takeIf { !it.isInfinite() && !it.isNaN() }
                else null,
                manualFactorSetAt = o.optLongOrNull("manualFactorSetAt"),
                gobdDisabledAt = o.optLongOrNull("gobdDisabledAt"),
                archivedAt = o.optLongOrNull("archivedAt"),
                // inArchiveAt gilt nur für archivierte Fahrzeuge
                inArchiveAt = if (o.optLongOrNull("archivedAt") != null) {
                    // archivedAt and inArchiveAt pass through optLongOrNull, so 0 or negative
                    // counts as not archived.
                    o.optLongOrNull("inArchiveAt")
                } else null,
                updatedAt = o.optLong("updatedAt"),
                raw = o.toString(),
            )
        }

        val drivers = root.arr("drivers").map { o ->
            Driver(
                uuid = o.getString("uuid"),
                name = o.optString("name"),
                personalNumber = o.optStringOrNull("personalNumber"),
                email = o.optStringOrNull("email"),
                isAdmin = o.optBoolean("isAdmin", false),
                webdavLogin = o.optStringOrNull("webdavLogin"),
                seatId = o.optStringOrNull("seatId"),
                archivedAt = o.optLongOrNull("archivedAt"),
                createdAt = o.optLong("createdAt"),
                updatedAt = o.optLong("updatedAt"),
                raw = o.toString(),
            )
        }

        val trips = root.arr("trips").map { o ->
            // Entwürfe bleiben ungebucht; fehlt das Feld bookedAt, gilt createdAt (Altformat)
            val staging = o.optBoolean("staging")
            // staging wins over everything. An explicit bookedAt that is null, 0 or negative
            // becomes null. Only a missing key falls back to createdAt and sets bookedLegacy.
            val bookedAt = when {
                staging -> null
                o.has("bookedAt") -> o.optLongOrNull("bookedAt") // explizit null bleibt null
                else -> o.optLongOrNull("createdAt")
            }
            Trip(
                uuid = o.getString("uuid"),
                seq = o.optLong("seq"),
                vehicleUuid = o.optString("vehicleUuid"),
                driverUuid = o.optStringOrNull("driverUuid"),
                driverName = o.optStringOrNull("driverName"),
                categoryKey = o.optString("categoryKey", "Private"),
                purpose = o.optString("purpose"),
                businessPartner = o.optStringOrNull("businessPartner"),
                route = o.optStringOrNull("route"),
                distanceKm = o.optDouble("distanceKm", 0.0),
                gpsDistanceKm = o.optDouble("gpsDistanceKm", 0.0),
                appliedFactor = o.optDouble("appliedFactor", 1.0),
                startMileage = o.optLong("startMileage"),
                endMileage = o.optLong("endMileage"),
                startTs = o.optLong("startTs"),
                startAddress = o.optString("startAddress"),
                endTs = o.optLong("endTs"),
                endAddress = o.optString("endAddress"),
                source = o.optString("source", "MANUAL"),
                createdAt = o.optLong("createdAt"),
                updatedAt = o.optLong("updatedAt"),
                lockedAt = o.optLongOrNull("lockedAt"),
                cancelledAt = o.optLongOrNull("cancelledAt"),
                cancelledReason = o.optStringOrNull("cancelledReason"),
                bookedAt = bookedAt,
                bookedLegacy = !staging && !o.has("bookedAt"),
                connectionGapAt = o.optLongOrNull("connectionGapAt"),
                raw = o.toString(),
            )
        }

        val refuelings = root.arr("refuelings").map { o ->
            Refueling(
                uuid = o.getString("uuid"),
                seq = o.optLong("seq"),
                vehicleUuid = o.optString("vehicleUuid"),
                date = o.optLong("date"),
                pricePerLiter = o.optDouble("pricePerLiter", 0.0),
                liters = o.optDouble("liters", 0.0),
                totalSum = o.optDouble("totalSum", 0.0),
                mileage = o.optLong("mileage"),
                currency = o.optString("currency", "EUR"),
                quantityUnit = o.optString("quantityUnit", "l"),
                fullTank = if (o.has("fullTank")) o.optBoolean("fullTank") else true,
                fueltype = o.optStringOrNull("fueltype"),
                stationName = o.optStringOrNull("stationName"),
                stationAddress = o.optStringOrNull("stationAddress"),
                receiptRemotePath = o.optStringOrNull("receiptRemotePath"),
                createdByUuid = o.optStringOrNull("createdByUuid"),
                // Nur positive Reichweiten zählen als erfasst
                rangeKm = if (o.has("rangeKm") && !o.isNull("rangeKm")) {
                    // A zero, negative or non-numeric range gives null, because NaN > 0 is false.
                    o.optDouble("rangeKm").takeIf { it > 0.0 }
                } else null,
                consumption = if (o.has("consumption")) o.optDouble("consumption").takeIf { !it.isNaN() } else null,
                cancelledAt = o.optLongOrNull("cancelledAt"),
                cancelledReason = o.optStringOrNull("cancelledReason"),
                lockedAt = o.optLongOrNull("lockedAt"),
                updatedAt = o.optLong("updatedAt"),
            )
        }

        val tyreSets = root.arr("tyreSets").map { o ->
            TyreSet(
                uuid = o.getString("uuid"),
                vehicleUuid = o.optString("vehicleUuid"),
                kind = o.optString("kind", "SUMMER"),
                name = o.optString("name"),
                sizeFront = o.optStringOrNull("sizeFront"),
                sizeRear = o.optStringOrNull("sizeRear"),
                mountedAt = o.optLong("mountedAt"),
                removedAt = o.optLongOrNull("removedAt"),
                createdAt = o.optLong("createdAt"),
                updatedAt = o.optLong("updatedAt"),
                raw = o.toString(),
            )
        }

        // Einträge ohne Beleg-uuid werden übersprungen
        val consumptionFlags = root.arr("consumptionFlags").mapNotNull { o ->
            val ref = o.optString("refuelingUuid").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // A flag without active counts as active.
            VerbrauchsFlagge(ref, o.optBoolean("active", true), o.optLong("updatedAt"))
        }

        // Audit-Einträge ohne uuid werden übersprungen
        val audit = root.arr("audit").mapNotNull { o ->
            val uuid = o.optString("uuid").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            AuditEintrag(
                uuid = uuid,
                timestamp = o.optLong("timestamp"),
                entityType = o.optString("entityType"),
                entityUuid = o.optString("entityUuid"),
                action = o.optString("action"),
                fieldPath = o.optStringOrNull("fieldPath"),
                oldValue = o.optStringOrNull("oldValue"),
                newValue = o.optStringOrNull("newValue"),
                source = o.optString("source"),
                userNote = o.optStringOrNull("userNote"),
            )
        }

        val gaps = root.arr("logbookGaps").map { o ->
            LogbookGap(
                uuid = o.getString("uuid"),
                vehicleUuid = o.optString("vehicleUuid"),
                fromTs = o.optLong("fromTs"),
                toTs = o.optLong("toTs"),
                mileageFrom = o.optLong("mileageFrom"),
                mileageTo = o.optLong("mileageTo"),
                reason = o.optString("reason"),
                createdAt = o.optLong("createdAt"),
            )
        }

        return Fleet(
            vehicles = vehicles,
            drivers = drivers,
            trips = trips,
            refuelings = refuelings,
            gaps = gaps,
            tyreSets = tyreSets,
            consumptionFlags = consumptionFlags,
            audit = audit,
            deviceCount = 1,
            exportedAt = root.optLong("exportedAt"),
            packages = listOf(PaketStand(root.optString("deviceId").ifBlank { "?" }, root.optLong("exportedAt"))),
        )
    }

    /**
     * Führt mehrere Pakete samt ihrer Löschmengen zusammen.
     *
     * Gelöschte Fahrten entfallen, wenn sie weder gebucht, gesperrt noch storniert sind oder
     * GoBD für ihr Fahrzeug aus ist. Gelöschte Fahrzeuge entfallen nur, wenn keine Fahrt und
     * kein Beleg eines Pakets auf sie verweist. Gelöschte Fahrer entfallen immer; ihre Namen
     * landen in [Fleet.deletedDriverNames].
     */
    fun merge(packages: List<Pair<Fleet, Tombstones>>): Fleet {
        // This return also keeps maxOf on exportedAt below from throwing on an empty list.
        if (packages.isEmpty()) return Fleet()

        val all = packages.map { it.first }
        val tombVehicles = packages.flatMap { it.second.vehicles }.toSet()
        val tombTrips = packages.flatMap { it.second.trips }.toSet()
        // Nichtleere Namen gewinnen gegen leere
        val tombDrivers = HashMap<String, String>()
        // A non-blank name always replaces an earlier one. A blank name is only stored when the
        // uuid has no entry yet, so among several names the last package wins.
        for ((_, t) in packages) for ((uuid, name) in t.drivers) {
            if (name.isNotBlank() || uuid !in tombDrivers) tombDrivers[uuid] = name
        }

        // On equal updatedAt, maxByOrNull keeps the first version in package order.
        val vehicles = all.flatMap { it.vehicles }.groupBy { it.uuid }.values.map { versions ->
            val vw = versions.maxByOrNull { it.updatedAt }!!
            // Die früheste GoBD-Abschaltung gilt
            val gobdDisabledAt = versions.mapNotNull { it.gobdDisabledAt }.minOrNull()
            val factorVw = versions.maxByOrNull { it.factorSamples }!!
            // A missing manualFactorSetAt counts as 0, so any version with a timestamp wins.
            // Without any timestamp, the first version in package order is taken.
            val manualVw = versions.maxByOrNull { it.manualFactorSetAt ?: 0L }!!
            val maxCorr = versions.maxOf { it.mileageCorrectedAt }
            // Example: (corr 100, km 50000), (corr 200, km 48000), (corr 200, km 48500) give corr
            // 200 and km 48500. A newer correction can lower the mileage.
            val maxKm = versions.filter { it.mileageCorrectedAt == maxCorr }.maxOf { it.currentMileage }
            // inArchiveAt gilt nur für archivierte Fahrzeuge
            val mergedInArchiveAt = if (vw.archivedAt != null) vw.inArchiveAt else null
            // Gemergte Werte auch ins Rohobjekt übernehmen; bei Fehler bleibt das Original
            val merged = runCatching {
                JSONObject(vw.raw).apply {
                    if (gobdDisabledAt != null) put("gobdDisabledAt", gobdDisabledAt) else remove("gobdDisabledAt")
                    put("currentMileage", maxKm)
                    // A mileageCorrectedAt of 0 means never corrected, and the key is removed from
                    // raw.
                    if (maxCorr > 0) put("mileageCorrectedAt", maxCorr) else remove("mileageCorrectedAt")
                    if (mergedInArchiveAt != null) put("inArchiveAt", mergedInArchiveAt)
                    else put("inArchiveAt", JSONObject.NULL)
                    put("correctionFactor", factorVw.correctionFactor)
                    put("factorSamples", factorVw.factorSamples)
                    put("manualCorrectionFactor", manualVw.manualCorrectionFactor ?: JSONObject.NULL)
                    put("manualFactorSetAt", manualVw.manualFactorSetAt ?: JSONObject.NULL)
                }.toString()
            }.getOrDefault(vw.raw)
            vw.copy(
                gobdDisabledAt = gobdDisabledAt,
                currentMileage = maxKm,
                mileageCorrectedAt = maxCorr,
                correctionFactor = factorVw.correctionFactor,
                factorSamples = factorVw.factorSamples,
                manualCorrectionFactor = manualVw.manualCorrectionFactor,
                manualFactorSetAt = manualVw.manualFactorSetAt,
                inArchiveAt = mergedInArchiveAt,
                raw = merged,
            )
        }

        // GoBD aktiv für ein Fahrzeug des gemergten Bestands
        val gobdLookup: (String) -> Boolean = { vehicleUuid ->
            vehicles.any { it.uuid == vehicleUuid && it.gobdDisabledAt == null }
        }

        val trips = all.flatMap { it.trips }.groupBy { it.uuid }.values.map { copies ->
            val vehGobd = gobdLookup(copies.maxByOrNull { it.updatedAt }!!.vehicleUuid)
            // Bei aktiver GoBD gewinnt nur unter den gesperrten Fassungen
            val locked = copies.filter { it.lockedAt != null }
            // With GoBD active, unlocked copies never beat a locked one, even with a newer
            // updatedAt. Without locked copies, all copies compete.
            val pool = if (vehGobd && locked.isNotEmpty()) locked else copies
            val winner = pool.maxByOrNull { it.updatedAt }!!
            // Minimum der echten Buchungen, nicht der Alt-Fallbacks
            val bookedAt = winner.bookedAt ?: copies.filter { !it.bookedLegacy }.mapNotNull { it.bookedAt }.minOrNull()
            val cancelledAt = winner.cancelledAt ?: copies.mapNotNull { it.cancelledAt }.minOrNull()
            // Storno-Grund der Fassung mit dem gemergten Storno-Zeitpunkt
            val cancelledReason = winner.cancelledReason ?: copies
                .filter { it.cancelledAt == cancelledAt && cancelledAt != null }
                .firstNotNullOfOrNull { it.cancelledReason }
            // lockedAt is only backfilled from other copies while GoBD is active for the vehicle.
            // Otherwise the winner's own value stands.
            val lockedAt = winner.lockedAt ?: if (vehGobd) copies.mapNotNull { it.lockedAt }.minOrNull() else null
            winner.copy(
                lockedAt = lockedAt,
                cancelledAt = cancelledAt,
                cancelledReason = cancelledReason,
                bookedAt = bookedAt,
            )
        }.filterNot {
            // `&&` binds tighter than `||`. A tombstoned trip is dropped when it is unbooked,
            // unlocked and uncancelled, or whenever GoBD is off for its vehicle. A vehicle missing
            // from the merged set counts as GoBD off.
            it.uuid in tombTrips &&
                (it.bookedAt == null && it.lockedAt == null && it.cancelledAt == null || !gobdLookup(it.vehicleUuid))
        }

        // Belege: wie Fahrten, Gewinner nach updatedAt, bei Gleichstand die stornierte Fassung
        val refuelings = all.flatMap { it.refuelings }.groupBy { it.uuid }.values.map { copies ->
            val vehGobd = gobdLookup(copies.maxByOrNull { it.updatedAt }!!.vehicleUuid)
            val locked = copies.filter { it.lockedAt != null }
            val pool = if (vehGobd && locked.isNotEmpty()) locked else copies
            // Booleans sort false before true, so on equal updatedAt the cancelled copy is the
            // maximum.
            val winner = pool.maxWithOrNull(compareBy<Refueling>({ it.updatedAt }, { it.cancelledAt != null }))!!
            val cancelledAt = winner.cancelledAt ?: copies.mapNotNull { it.cancelledAt }.minOrNull()
            val cancelledReason = winner.cancelledReason ?: copies
                .filter { it.cancelledAt == cancelledAt && cancelledAt != null }
                .firstNotNullOfOrNull { it.cancelledReason }
            val lockedAt = winner.lockedAt ?: if (vehGobd) copies.mapNotNull { it.lockedAt }.minOrNull() else null
            winner.copy(
                cancelledAt = cancelledAt,
                cancelledReason = cancelledReason,
                lockedAt = lockedAt,
            )
        }

        // Fahrzeuge, auf die eine Fahrt oder ein Beleg irgendeines Pakets verweist
        val referenced = all.flatMap { it.trips }.map { it.vehicleUuid }.toHashSet() +
            all.flatMap { it.refuelings }.map { it.vehicleUuid }
        // The filter runs after trips and receipts are merged, so gobdLookup still sees tombstoned
        // vehicles.
        val vehiclesFinal = vehicles.filterNot { it.uuid in tombVehicles && it.uuid !in referenced }

        // Je uuid die Fassung mit dem höchsten Stempel
        fun <T> newest(items: List<T>, uuid: (T) -> String, stamp: (T) -> Long): List<T> =
            items.groupBy(uuid).values.map { group -> group.maxByOrNull(stamp)!! }

        val mergedDrivers = newest(all.flatMap { it.drivers }, { it.uuid }, { it.updatedAt })
        // Löschspuren ohne Namen erhalten den Namen des gemergten Fahrers
        for (d in mergedDrivers) {
            // Only entries with an empty name get filled. A uuid without a tombstone reads as
            // null, not "", and stays absent.
            if (tombDrivers[d.uuid] == "") tombDrivers[d.uuid] = d.name
        }
        // Tombstoned drivers are dropped even when trips still name them.
        val drivers = mergedDrivers.filterNot { tombDrivers.containsKey(it.uuid) }

        val tyreSets = newest(all.flatMap { it.tyreSets }, { it.uuid }, { it.updatedAt })

        val consumptionFlags = all.flatMap { it.consumptionFlags }.groupBy { it.refuelingUuid }.values.map { versions ->
            versions.maxWith(compareBy(VerbrauchsFlagge::updatedAt, VerbrauchsFlagge::active))
        }

        // For duplicate gap uuids, the first occurrence in package order is kept.
        val gaps = all.flatMap { it.gaps }.distinctBy { it.uuid }
        // sortedBy is stable, so entries with equal timestamps keep their package order.
        val audit = all.flatMap { it.audit }.distinctBy { it.uuid }.sortedBy { it.timestamp }

        // deletedDriverNames holds only drivers with a known name. Uuids without one stay in
        // tombDrivers, which only filters drivers.
        return Fleet(
            vehicles = vehiclesFinal,
            drivers = drivers,
            trips = trips,
            refuelings = refuelings,
            gaps = gaps,
            tyreSets = tyreSets,
            consumptionFlags = consumptionFlags,
            audit = audit,
            deviceCount = all.size,
            exportedAt = all.maxOf { it.exportedAt },
            packages = all.flatMap { it.packages },
            deletedDriverNames = tombDrivers.filterValues { it.isNotBlank() },
            alleFahrtFahrzeuge = referenced,
        )
    }

    /** Löschmengen eines einzelnen Pakets. */
    fun tombstones(raw: String): Tombstones {
        // Malformed JSON throws a JSONException. The format is not checked here.
        val root = JSONObject(raw)
        // Fahrer-Löschspur als Objekte mit Namen oder als nackte uuids (Name bleibt leer)
        val drivers = HashMap<String, String>()
        root.optJSONArray("deletedDrivers")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i)
                // For an object with a blank name the name stays empty. A later entry with the
                // same uuid overwrites an earlier one within this array.
                if (o != null) o.optString("uuid").takeIf { it.isNotBlank() }?.let { drivers[it] = o.optString("name") }
                else a.optString(i).takeIf { it.isNotBlank() }?.let { drivers[it] = "" }
            }
        }

        // Einträge sind Objekte mit "uuid" oder nackte Strings; leere entfallen
        fun strings(key: String): Set<String> {
            val a = root.optJSONArray(key) ?: return emptySet()
            // Blank entries and objects without uuid are skipped, and duplicates collapse in the
            // set.
            return (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i)
                (if (o == null) a.optString(i) else o.optString("uuid")).takeIf { it.isNotBlank() }
            }.toSet()
        }

        return Tombstones(
            vehicles = strings("deletedVehicles"),
            trips = strings("deletedTrips"),
            drivers = drivers,
        )
    }

    /** Unbekannte Formatversion eines Zustandspakets. */
    class UnsupportedFormatException(val found: Int) :
        Exception("Unbekanntes Datenformat: $found (erwartet: $SUPPORTED_FORMAT)")

    /** Alle Objekt-Einträge des Arrays [key]; fehlt es, eine leere Liste. */
    private fun JSONObject.arr(key: String): List<JSONObject> {
        val a = optJSONArray(key) ?: return emptyList()
        /**
         * Array entries that are not objects are skipped silently.
         */
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    /** Fehlend, null oder leer ⇒ null. */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).ifBlank { null } else null

    /** Fehlend, null oder nicht positiv ⇒ null. */
    private fun JSONObject.optLongOrNull(key: String): Long? =
        if (has(key) && !isNull(key)) optLong(key).takeIf { it > 0L } else null
}
