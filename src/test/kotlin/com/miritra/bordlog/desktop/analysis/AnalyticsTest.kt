/*
 * Unit tests for the pure Analytics functions, run on in-memory Fleet values with no server. Small
 * builders make one vehicle "v1", its trips and its refuellings, with times counted in whole
 * hours. The tests cover four areas: uncovered breaks in the kilometre chain and the reason each
 * one cannot be documented; the gap after the last trip; the kilometre summary by category; and
 * fuel figures, which pair one full tank with the next.
 */
package com.miritra.bordlog.desktop.analysis

import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Refueling
import com.miritra.bordlog.desktop.data.Trip
import com.miritra.bordlog.desktop.data.Vehicle
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * One hour in milliseconds; trip times are given as hour counts and multiplied by this.
 */
private const val H = 3_600_000L

/**
 * Vehicle "v1" whose initial mileage defaults to 1000, so a fleet with no trips has a gap of
 * current minus 1000.
 */
private fun fahrzeug(aktuell: Long, anfang: Long = 1000) = Vehicle(
    uuid = "v1", numberplate = "M-AB 1", name = "", fueltype = null, initialMileage = anfang,
    currentMileage = aktuell, mileageCorrectedAt = 0, taxRegime = null, gobdDisabledAt = null,
    archivedAt = null, updatedAt = 0,
)

/**
 * Trip on "v1". The distance is end km minus start km, and the times are hours times H. When
 * gebucht is false, bookedAt is null, which makes the trip an open recording. When storno is true,
 * cancelledAt is set.
 */
private fun fahrt(
    uuid: String, km: Pair<Long, Long>, h: Pair<Int, Int>, kat: String = "Business",
    gebucht: Boolean = true, storno: Boolean = false, source: String = "APP",
) = Trip(
    uuid = uuid, seq = 0, vehicleUuid = "v1", driverUuid = null, driverName = "Anna", categoryKey = kat,
    purpose = "x", businessPartner = null, route = null, distanceKm = (km.second - km.first).toDouble(),
    startMileage = km.first, endMileage = km.second, startTs = h.first * H, startAddress = "",
    endTs = h.second * H, endAddress = "", source = source, createdAt = 0, updatedAt = 0, lockedAt = null,
    cancelledAt = if (storno) 1L else null, cancelledReason = null, bookedAt = if (gebucht) 1L else null,
)

/**
 * Refuelling where the date equals the mileage, so ordering by date and ordering by km give the
 * same sequence.
 */
private fun tankung(uuid: String, km: Long, menge: Double, summe: Double, voll: Boolean = true) = Refueling(
    uuid = uuid, seq = 0, vehicleUuid = "v1", date = km, pricePerLiter = 0.0, liters = menge, totalSum = summe,
    mileage = km, currency = "EUR", fullTank = voll, fueltype = null, stationName = null, consumption = null, cancelledAt = null,
    cancelledReason = null, lockedAt = null, updatedAt = 0,
)

class AnalyticsTest {

    @Test
    fun `chain breaks - missing km, back-steps, closed by GAP trips, outside the window skipped`() {
        val trips = listOf(
            fahrt("a", 1000L to 1100L, 1 to 2),
            fahrt("b", 1150L to 1200L, 3 to 4),            // 50 km missing after a
            fahrt("c", 1190L to 1300L, 5 to 6),            // back-step of 10 km
            fahrt("g", 1300L to 1400L, 7 to 8, kat = "Private", source = "GAP"), // documented gap
            fahrt("d", 1400L to 1500L, 9 to 10),
            fahrt("x", 1500L to 1600L, 11 to 12, storno = true),
        )
        // The odometer of 1500 matches the last non-cancelled end, so the chain ends without a
        // tail.
        val fleet = Fleet(vehicles = listOf(fahrzeug(1500)), trips = trips)
        val br = Analytics.ungedeckteLuecken(fleet, null, null, null)
        // a→b leaves 1100 to 1150, which is +50. b→c goes back from 1200 to 1190, which is -10. g,
        // the GAP trip, closes 1300 to 1400. x is cancelled and does not count.
        assertEquals(listOf(50L, -10L), br.map { it.km })
        val luecke = br[0]
        // The break runs from a's end (1100 km, 2 h) to b's start (1150 km, 3 h).
        assertEquals(listOf(1100L, 1150L, 2 * H, 3 * H), listOf(luecke.vonKm, luecke.bisKm, luecke.vonTs, luecke.bisTs))
        assertEquals("a" to "b", luecke.vorgaengerUuid to luecke.nachfolgerUuid)
        assertTrue(luecke.dokumentierbar)
        assertEquals("logbook_gap_back_hint", br[1].grund)
        // The window [4 h, …) drops the first break, whose successor starts before it.
        assertEquals(listOf(-10L), Analytics.ungedeckteLuecken(fleet, "v1", 4 * H, null).map { it.km })
    }

    @Test
    fun `grundFuer checks back-step, booked overlap, reversed times, open recording in this order`() {
        val a = fahrt("a", 1000L to 1100L, 1 to 2)
        val b = fahrt("b", 1200L to 1300L, 10 to 11)
        val imWeg = fahrt("o", 1300L to 1310L, 4 to 5)
        val entwurf = fahrt("e", 1120L to 1130L, 12 to 13, gebucht = false)
        // Local helper that fixes the km bounds at 1100..1200 and excludes a and b. Only the
        // signed km and the time window vary between calls.
        fun grund(vararg t: Trip, km: Long = 100, von: Long = 2 * H, bis: Long = 10 * H) =
            Analytics.grundFuer(Fleet(vehicles = listOf(fahrzeug(1300)), trips = t.toList()),
                "v1", km, von, bis, 1100, 1200, setOf("a", "b"))
        // A negative km value wins, even though imWeg (4–5 h) lies inside the 2–10 h window.
        assertEquals("logbook_gap_back_hint", grund(a, b, imWeg, km = -5))
        // With imWeg present, the overlap check is reached before the reversed-time check.
        assertEquals("logbook_gap_ueberlappt", grund(a, b, imWeg, von = 10 * H, bis = 2 * H))
        // Without a booked trip in the way, a window from 10 h back to 2 h gives the time reason.
        assertEquals("logbook_gap_zeit", grund(a, b, von = 10 * H, bis = 2 * H))
        // The unbooked trip e sits inside the 1100..1200 km bounds, so the gap is held back as
        // "locked".
        assertEquals("logbook_gap_locked", grund(a, b, entwurf))
        // An empty reason means the gap can be documented.
        assertEquals("", grund(a, b))
    }

    @Test
    fun `tail gap runs from the highest trip end to the odometer and knows when there are no trips`() {
        val mitFahrt = Fleet(vehicles = listOf(fahrzeug(1250)), trips = listOf(fahrt("a", 1000L to 1100L, 1 to 2)))
        // 1250 minus the highest end of 1100 gives 150 km. The time runs from a's end at 2 h to
        // jetzt at 50 h.
        val ende = Analytics.endLuecken(mitFahrt, null, jetzt = 50 * H).single()
        assertEquals(listOf(150L, 1100L, 1250L, 2 * H, 50 * H), listOf(ende.km, ende.vonKm, ende.bisKm, ende.vonTs, ende.bisTs))
        assertTrue(ende.amEnde && ende.dokumentierbar && !ende.keineTrips)

        // With no trips, the gap is measured from the initial mileage: 1250 − 1000 = 250.
        val leer = Analytics.endLuecken(Fleet(vehicles = listOf(fahrzeug(1250))), null, jetzt = 50 * H).single()
        assertTrue(leer.keineTrips)
        assertEquals(250L, leer.km)

        // The highest end stems only from an open recording: not documentable yet.
        val offen = Fleet(vehicles = listOf(fahrzeug(1250)), trips = listOf(
            fahrt("a", 1000L to 1100L, 1 to 2), fahrt("e", 1100L to 1150L, 3 to 4, gebucht = false)))
        assertEquals("logbook_gap_locked", Analytics.endLuecken(offen, null, jetzt = 50 * H).single().grund)
        // An odometer equal to the highest trip end of 1100 gives no tail gap.
        assertTrue(Analytics.endLuecken(Fleet(vehicles = listOf(fahrzeug(1100)), trips = offen.trips.take(1)), null).isEmpty())
    }

    @Test
    fun `summary splits business, commute and private and gives the business share in percent`() {
        // The cancelled trip x and the GAP trip g are left out, so 4 trips are counted.
        val s = Analytics.summary(listOf(
            fahrt("a", 0L to 60L, 0 to 1, kat = "Business"),
            fahrt("b", 0L to 20L, 1 to 2, kat = "h2w"),
            fahrt("c", 0L to 10L, 2 to 3, kat = "W2H"),
            fahrt("d", 0L to 10L, 3 to 5, kat = "Private"),
            fahrt("x", 0L to 500L, 5 to 6, storno = true),
            fahrt("g", 0L to 500L, 6 to 7, source = "GAP"),
        ))
        assertEquals(4, s.tripCount)
        // Business is 60, commute is h2w 20 plus W2H 10, which makes 30, and private is 10, out of
        // 100 in total.
        assertEquals(listOf(100.0, 60.0, 30.0, 10.0), listOf(s.totalKm, s.businessKm, s.commuteKm, s.privateKm))
        // The business share is a percentage: 60 / 100 × 100.
        assertEquals(60.0, s.businessShare)
        // The driving time adds up 1 + 1 + 1 + 2 hours.
        assertEquals(5 * H, s.drivingMs)
        // An empty list gives a share of 0.0 instead of a division by zero.
        assertEquals(0.0, Analytics.summary(emptyList()).businessShare)
    }

    @Test
    fun `fuel runs full tank to full tank and skips segments with a flagged refuelling`() {
        // r1, r3 and r4 are full tanks. The partial r2 lies inside the r1→r3 segment.
        val rs = listOf(
            tankung("r1", 1000, 40.0, 60.0),
            tankung("r2", 1300, 10.0, 15.0, voll = false),
            tankung("r3", 1600, 30.0, 45.0),
            tankung("r4", 2000, 32.0, 48.0),
        )
        val ohne = Analytics.fuel(rs, emptySet())
        assertEquals(4, ohne.refuelCount)
        // From the first to the last full tank: 2000 − 1000 = 1000 km.
        assertEquals(1000L, ohne.kmCovered)
        assertEquals(ohne.kmCovered, ohne.kmVerbrauch)
        // Litres after the first fill: 10 + 30 + 32.
        assertEquals(72.0, ohne.mengeNachErster)
        // Cost after the first fill: 15 + 45 + 48 = 108, spread over 1000 km.
        assertEquals(108.0 / 1000, ohne.costPerKm!!, 1e-9)
        assertEquals("l", ohne.einheit)

        val markiert = Analytics.fuel(rs, setOf("r2"))
        // Flagging r2 drops the whole r1→r3 segment, which leaves only r3→r4 with 400 km and 32 l.
        assertEquals(400L, markiert.kmVerbrauch)
        assertEquals(32.0, markiert.mengeNachErster)
        // A single refuelling has no fill after the first one, so the result is null.
        assertNull(Analytics.fuel(rs.take(1), emptySet()).mengeNachErster)

        assertEquals(setOf("r4"), Analytics.paarung(rs, setOf("r2")).first.keys)
        val (menge, strecke) = Analytics.paarung(rs, emptySet())
        // r3 closes r1→r3 with 10 + 30 l over 600 km, and r4 closes r3→r4 with 32 l over 400 km.
        assertEquals(mapOf("r3" to 40.0, "r4" to 32.0), menge)
        assertEquals(mapOf("r3" to 600.0, "r4" to 400.0), strecke)
    }
}
