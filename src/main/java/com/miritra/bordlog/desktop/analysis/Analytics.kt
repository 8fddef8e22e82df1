package com.miritra.bordlog.desktop.analysis

import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Kette
import com.miritra.bordlog.desktop.data.Refueling
import com.miritra.bordlog.desktop.data.Trip
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Auswertungen über den Flottenstand: Bruchstellen der Kilometerkette, Summen je Nutzungsart,
 * Ranglisten (Fahrer, Fahrzeug, Geschäftspartner, Monate) und Kraftstoff-Kennzahlen.
 */
object Analytics {

    /**
     * Eine Stelle, an der die Kilometerkette eines Fahrzeugs nicht lückenlos ist.
     * [km] = [bisKm] − [vonKm]; negativ ist ein Rückschritt. [grund] ist leer, wenn die Lücke
     * dokumentiert werden kann, sonst ein I18n-Schlüssel.
     */
    data class Bruchstelle(
        val vehicleUuid: String,
        val vehicleLabel: String,
        val km: Long,
        val vonTs: Long,
        val bisTs: Long,
        val vonKm: Long,
        val bisKm: Long,
        val amEnde: Boolean = false,
        val grund: String = "",
        val keineTrips: Boolean = false,
        val vorgaengerUuid: String? = null,
        val nachfolgerUuid: String? = null,
    ) {
        val dokumentierbar get() = grund.isEmpty() && km > 0
    }

    /**
     * Bruchstellen zwischen aufeinanderfolgenden gebuchten Fahrten (GAP-Fahrten schließen die
     * Kette). [von]/[bis] begrenzen als halboffenes Fenster in Epoch-ms; null = offen.
     */
    fun ungedeckteLuecken(fleet: Fleet, vehicleUuid: String?, von: Long?, bis: Long?): List<Bruchstelle> =
        fleet.vehicles.filter(VehicleUuidFilter(vehicleUuid)).flatMap { v ->
            val kette = Kette.sortiert(fleet.trips.filter { it.vehicleUuid == v.uuid }.filter(BookedAndNotCancelled))
            kette.zipWithNext().mapNotNull { (a, b) ->
                val km = b.startMileage - a.endMileage
                if (km == 0L) return@mapNotNull null
                if ((von != null && b.startTs < von) || (bis != null && a.endTs >= bis)) return@mapNotNull null
                Bruchstelle(
                    vehicleUuid = v.uuid,
                    vehicleLabel = v.label,
                    km = km,
                    vonTs = a.endTs,
                    bisTs = b.startTs,
                    vonKm = a.endMileage,
                    bisKm = b.startMileage,
                    amEnde = false,
                    grund = grundFuer(
                        fleet, v.uuid, km, a.endTs, b.startTs, a.endMileage, b.startMileage,
                        listOf(a, b).map(TripUuidForGrund).toSet(),
                    ),
                    vorgaengerUuid = a.uuid,
                    nachfolgerUuid = b.uuid,
                )
            }
        }

    /** Km zwischen dem höchsten Fahrtende und dem Tachostand, je Fahrzeug höchstens eine. */
    fun endLuecken(fleet: Fleet, vehicleUuid: String?, jetzt: Long = System.currentTimeMillis()): List<Bruchstelle> =
        fleet.vehicles.filter(VehicleUuidFilter(vehicleUuid)).mapNotNull(GapForVehicle(fleet, jetzt))

    /**
     * Warum eine Lücke nicht dokumentiert werden kann (I18n-Schlüssel), oder "" wenn sie es kann.
     * Fahrten in [ausgenommen] (die Nachbarn der Lücke) zählen nicht als Hindernis.
     */
    fun grundFuer(
        fleet: Fleet,
        vehicleUuid: String,
        km: Long,
        vonTs: Long,
        bisTs: Long,
        vonKm: Long,
        bisKm: Long,
        ausgenommen: Set<String>,
    ): String {
        if (km < 0) return "logbook_gap_back_hint"
        val andere = fleet.trips.filter {
            it.vehicleUuid == vehicleUuid && !it.isCancelled && TripUuidForGrund(it) !in ausgenommen
        }
        val tVon = minOf(vonTs, bisTs)
        val tBis = maxOf(vonTs, bisTs)
        if (andere.any { it.bookedAt != null && Kette.ueberschneidet(it.startTs, it.endTs, tVon, tBis) }) {
            return "logbook_gap_ueberlappt"
        }
        if (bisTs < vonTs) return "logbook_gap_zeit"
        if (andere.any {
                it.bookedAt == null && (Kette.ueberschneidet(it.startMileage, it.endMileage, vonKm, bisKm) ||
                    Kette.ueberschneidet(it.startTs, it.endTs, vonTs, bisTs))
            }
        ) return "logbook_gap_locked"
        return ""
    }

    /** Summen über Fahrten; [businessShare] in Prozent. */
    data class Summary(
        val tripCount: Int,
        val totalKm: Double,
        val businessKm: Double,
        val commuteKm: Double,
        val privateKm: Double,
        val drivingMs: Long,
    ) {
        val businessShare: Double get() = if (totalKm > 0) businessKm / totalKm * 100 else 0.0
    }

    /** Arbeitsweg (Hin- oder Rückweg), gleiche Einteilung wie im PDF. */
    fun istPendel(t: Trip): Boolean = t.categoryKey.lowercase() in setOf("h2w", "w2h", "commute")

    /** Summen ohne stornierte Fahrten und Lücken-Einträge. */
    fun summary(trips: List<Trip>): Summary {
        val echte = trips.filter { !it.isCancelled && !it.isGap }
        val business = echte.filter { it.isBusiness }.sumOf { it.distanceKm }
        val pendel = echte.filter { !it.isBusiness && istPendel(it) }.sumOf { it.distanceKm }
        val gesamt = echte.sumOf { it.distanceKm }
        return Summary(
            tripCount = echte.size,
            totalKm = gesamt,
            businessKm = business,
            commuteKm = pendel,
            privateKm = gesamt - business - pendel,
            drivingMs = echte.sumOf { it.durationMs },
        )
    }

    /** Eine Zeile einer Rangliste. */
    data class Row(val key: String, val label: String, val km: Double, val trips: Int)

    /** Km je Fahrer, meiste zuerst; Freitext-Fahrer tragen [freitextZusatz]. */
    fun nachFahrer(fleet: Fleet, trips: List<Trip>, freitextZusatz: String): List<Row> =
        trips.groupBy(TripDriverKey).map { (key, ts) ->
            Row(key, driverLabelForTrip(ts.first(), freitextZusatz, fleet), ts.sumOf { it.distanceKm }, ts.size)
        }.sortedWith(RowByKmDescending())

    /** Km je Fahrzeug, meiste zuerst. */
    fun nachFahrzeug(fleet: Fleet, trips: List<Trip>): List<Row> {
        val label = VehicleLabelOfTrip(fleet)
        return trips.groupBy(VehicleUuidOfTrip).map { (key, ts) ->
            Row(key, label(ts.first()), ts.sumOf { it.distanceKm }, ts.size)
        }.sortedWith(RowByKmDescending())
    }

    /** Häufigste Geschäftspartner (nach Fahrtenzahl, dann km), höchstens [max]. */
    fun partner(trips: List<Trip>, max: Int = 10): List<Row> =
        trips.filter { it.isBusiness && !it.businessPartner.isNullOrBlank() }
            .sortedBy(BusinessPartnerSort)
            .groupBy(BusinessPartnerKey)
            .map { (key, ts) -> Row(key, key, ts.sumOf { it.distanceKm }, ts.size) }
            .sortedWith(compareByDescending<Row> { it.trips }.then(RowByKmDescending()))
            .take(max)

    private val monatsSchluessel = DateTimeFormatter.ofPattern("yyyy-MM")

    /** Km je Kalendermonat (Schlüssel yyyy-MM, Systemzone), aufsteigend. */
    fun monate(trips: List<Trip>): List<Row> {
        val zone = ZoneId.systemDefault()
        return trips.groupBy { monatsSchluessel.format(Instant.ofEpochMilli(it.startTs).atZone(zone)) }
            .map { (key, ts) -> Row(key, key, ts.sumOf { it.distanceKm }, ts.size) }
            .sortedBy { it.key }
    }

    /**
     * Halboffenes Fenster [von, bis) in der Systemzone für ein Jahr oder einen Monat eines Jahres;
     * ohne Jahr (null, null).
     */
    fun zeitraum(jahr: Int?, monat: Int?): Pair<Long?, Long?> {
        if (jahr == null) return null to null
        val zone = ZoneId.systemDefault()
        val start = LocalDate.of(jahr, monat ?: 1, 1)
        val ende = if (monat == null) start.plusYears(1) else start.plusMonths(1)
        return start.atStartOfDay(zone).toInstant().toEpochMilli() to
            ende.atStartOfDay(zone).toInstant().toEpochMilli()
    }

    /** Kraftstoff-Kennzahlen, siehe [fuel]. */
    data class Fuel(
        val refuelCount: Int,
        val mengen: Map<String, Double>,
        val cost: Double,
        val currency: String,
        val waehrungenGemischt: Boolean,
        val einheit: String?,
        val mengeNachErster: Double?,
        val kmVerbrauch: Long,
        val kmCovered: Long,
        val costPerKm: Double?,
    )

    /** Ein Abschnitt von Volltankung zu Volltankung: schließende Tankung, Tankungen darin, Menge, km. */
    private class Abschnitt(val schluss: Refueling, val darin: List<Refueling>, val menge: Double, val km: Long)

    /** Abschnitte Volltank → Volltank je Fahrzeug, ohne stornierte Tankungen. */
    private fun abschnitte(refuelings: List<Refueling>): List<Abschnitt> =
        refuelings.filter { !it.isCancelled }.groupBy { it.vehicleUuid }.values.flatMap { rs ->
            val sortiert = rs.sortedWith(RefuelingByMileage())
            val out = mutableListOf<Abschnitt>()
            var offen: Refueling? = null
            val darin = mutableListOf<Refueling>()
            for (r in sortiert) {
                if (offen != null) darin += r
                if (r.fullTank) {
                    if (offen != null) out += Abschnitt(r, darin.toList(), darin.sumOf { it.liters }, r.mileage - offen.mileage)
                    offen = r
                    darin.clear()
                }
            }
            out
        }

    /** Abschnitte mit positiver Strecke, in denen keine Tankung als Fehlberechnung markiert ist. */
    private fun gueltigeAbschnitte(refuelings: List<Refueling>, fehlberechnungen: Set<String>): List<Abschnitt> =
        abschnitte(refuelings).filter { a -> a.km > 0 && a.darin.none { it.uuid in fehlberechnungen } }

    /** Je schließender Volltankung (uuid) eines gültigen Abschnitts: Menge und km des Abschnitts. */
    fun paarung(refuelings: List<Refueling>, fehlberechnungen: Set<String>): Pair<Map<String, Double>, Map<String, Double>> {
        val ab = gueltigeAbschnitte(refuelings, fehlberechnungen)
        return ab.associate { it.schluss.uuid to it.menge } to ab.associate { it.schluss.uuid to it.km.toDouble() }
    }

    /**
     * Anzahl, Mengen je Einheit, Kosten, Verbrauch (nur Abschnitte ohne [fehlberechnungen] und mit
     * positiver Strecke) und Kosten je km (ohne die erste Tankung je Fahrzeug, die nur den
     * Startpunkt liefert).
     */
    fun fuel(refuelings: List<Refueling>, fehlberechnungen: Set<String>): Fuel {
        val rs = refuelings.filter { !it.isCancelled }
        val mengen = rs.groupBy { it.quantityUnit }.mapValues { (_, l) -> l.sumOf { it.liters } }
        val codes = rs.map { it.currency.uppercase() }
        val haeufigkeit = codes.groupingBy { it }.eachCount()
        val currency = haeufigkeit.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { if (it.key == "EUR") 0 else 1 })
            .firstOrNull()?.key ?: "EUR"
        var kmCovered = 0L
        var kostenNachErster = 0.0
        rs.groupBy { it.vehicleUuid }.values.forEach { l ->
            val s = l.sortedWith(RefuelingByMileage())
            kmCovered += s.last().mileage - s.first().mileage
            kostenNachErster += s.drop(1).sumOf { it.totalSum }
        }
        val gueltig = gueltigeAbschnitte(rs, fehlberechnungen)
        val kmVerbrauch = gueltig.sumOf { it.km }
        val einheit = mengen.keys.singleOrNull()
        return Fuel(
            refuelCount = rs.size,
            mengen = mengen,
            cost = rs.sumOf { it.totalSum },
            currency = currency,
            waehrungenGemischt = haeufigkeit.size > 1,
            einheit = einheit,
            mengeNachErster = if (einheit != null && kmVerbrauch > 0) gueltig.sumOf { it.menge } else null,
            kmVerbrauch = kmVerbrauch,
            kmCovered = kmCovered,
            costPerKm = if (kmCovered > 0) kostenNachErster / kmCovered else null,
        )
    }
}
