/*
 * Runs each command-line maintenance job twice against the test server. The probe run must report
 * its trip count and leave the own package byte-identical. The real run reports the same count and
 * uploads. The helpers put trips into the own package, read single trips back from it, and run the
 * probe/real pair. Each test sets up the phone package and the own package, runs the job, then
 * checks local state or a fresh load from the server.
 */
package com.miritra.bordlog.desktop.data

import com.miritra.bordlog.desktop.TestSupport
import com.miritra.bordlog.desktop.TestSupport.eigeneDatei
import com.miritra.bordlog.desktop.TestSupport.fahrer
import com.miritra.bordlog.desktop.TestSupport.fahrt
import com.miritra.bordlog.desktop.TestSupport.fahrzeug
import com.miritra.bordlog.desktop.TestSupport.laden
import com.miritra.bordlog.desktop.TestSupport.obj
import com.miritra.bordlog.desktop.TestSupport.paket
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.json.JSONObject

/** The command-line maintenance runs, each as --probe and for real, against the test server. */
class WartungslaeufeTest {
    private lateinit var base: String
    private val t0 = 1_700_000_000_000L

    @BeforeTest fun vorher() { base = TestSupport.syncBereit() }

    @AfterTest fun nachher() = TestSupport.ungebunden()

    /**
     * single fails if the uuid is missing or appears twice.
     */
    private fun eigeneFahrt(uuid: String) = JSONObject(eigeneDatei().readText()).getJSONArray("trips")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.single { it.getString("uuid") == uuid } }

    /** Puts trips into the own package unchanged (upsert with empty fields stores raw as it is). */
    private fun eigene(vararg trips: JSONObject) = PcSync.stapel {
        trips.forEach { PcSync.upsertFahrt(it.getString("uuid"), it.toString(), emptyMap()) }
    }

    /**
     * Runs the probe first, then compares the own file before running for real, so any write by
     * the probe would be caught.
     */
    private fun probeUndEcht(lauf: (Boolean) -> String, n: Int) {
        val vorher = eigeneDatei().readText()
        assertTrue(lauf(true).trimEnd().endsWith("PROBE: $n Fahrten - nichts geschrieben."))
        assertEquals(vorher, eigeneDatei().readText())
        assertTrue(lauf(false).trimEnd().endsWith("Fertig: $n Fahrten, hochgeladen."))
    }

    @Test fun `erfasser-nachtrag sets createdByUuid to the driver, skips unknown drivers`() {
        val t1 = fahrt("t1", "v1", "d1", 100, 150, t0)
        // Driver d9 is not in the package's driver list, so t2 is skipped and the count is 1.
        val t2 = fahrt("t2", "v1", "d9", 150, 170, t0 + 7_200_000)
        TestSupport.legePaket("handy", paket("handy", listOf(fahrzeug("v1", "B-A 1")), listOf(fahrer("d1", "Anna")), listOf(t1, t2)))
        eigene(t1, t2)
        probeUndEcht(PcSync::erfasserNachtrag, 1)
        assertTrue("createdByUuid:      1 von 2" in Wartung.standPruefen())
        // The store is emptied so that the following load comes from the server.
        TestSupport.leereAblage()
        val f = laden()
        assertEquals("d1", JSONObject(f.trips.single { it.uuid == "t1" }.raw).getString("createdByUuid"))
        assertFalse(JSONObject(f.trips.single { it.uuid == "t2" }.raw).has("createdByUuid"))
        // The change is also logged as an audit on the "Erfasser" field, with the driver's name as
        // the new value.
        assertTrue(f.audit.any { it.entityUuid == "t1" && it.fieldPath == "Erfasser" && it.newValue == "Anna" })
    }

    @Test fun `bookedat-aufraeumen removes the fallback or takes the earliest foreign booking, keeps genuine ones and gaps`() {
        // A "fallback" booking time is one that equals the start time (t0 + km × 1000).
        fun fallback(uuid: String, km: Long) = fahrt(uuid, "v1", "d1", km, km + 10, t0 + km * 1000).put("bookedAt", t0 + km * 1000)
        // The phone copy of t1 has no bookedAt at all, so the fallback value is removed.
        val legacy = fallback("t1", 100).apply { remove("bookedAt") }
        // The phone booked t2 500 ms after the start, and that earlier foreign booking replaces
        // the fallback.
        val gebucht = fallback("t2", 200).put("bookedAt", t0 + 200_000 + 500)
        // The phone's t3 has the same value, so it counts as genuine and is kept.
        val echt = fallback("t3", 300)
        TestSupport.legePaket("handy", paket("handy", listOf(fahrzeug("v1", "B-A 1")), listOf(fahrer("d1", "Anna")), listOf(legacy, gebucht, echt)))
        // t4 is a GAP trip. It keeps its fallback-like value and is not counted.
        eigene(fallback("t1", 100), fallback("t2", 200), fallback("t3", 300), fallback("t4", 400).put("source", "GAP"))
        // Two trips change: t1 loses bookedAt, and t2 takes the phone's value.
        probeUndEcht(PcSync::bookedAtAufraeumen, 2)
        assertEquals(t0 + 400_000, eigeneFahrt("t4").getLong("bookedAt"))
        assertFalse(eigeneFahrt("t1").has("bookedAt"))
        assertEquals(t0 + 200_500, eigeneFahrt("t2").getLong("bookedAt"))
        assertEquals(t0 + 300_000, eigeneFahrt("t3").getLong("bookedAt"))
        assertEquals(1_000, eigeneFahrt("t1").getLong("updatedAt"))
    }

    @Test fun `korrektur-nachsenden resends only PC-corrected fields a newer phone copy pushed aside`() {
        // Builds an UPDATE audit entry for one field of t1, with a given source and timestamp.
        fun pcAudit(feld: String, quelle: String, ts: Long) = obj("uuid" to "a-$feld-$quelle", "timestamp" to ts,
            "entityType" to "Trip", "entityUuid" to "t1", "action" to "UPDATE", "fieldPath" to feld, "source" to quelle)
        // The PC copy (updatedAt 2,000) loses the merge to the newer phone copy (3,000).
        val pc = fahrt("t1", "v1", "d1", 100, 150, t0, "PC-Zweck", updatedAt = 2_000).put("route", "PC-Route")
        val handy = fahrt("t1", "v1", "d1", 100, 150, t0, "Handy-Zweck", updatedAt = 3_000).put("route", "Handy-Route")
        TestSupport.legePaket("handy", paket("handy", listOf(fahrzeug("v1", "B-A 1")), listOf(fahrer("d1", "Anna")), listOf(handy),
            audit = listOf(pcAudit("Reiseroute", "bluejay", 2_500))))
        eigene(pc)
        PcSync.stapel { }
        // The PC's own field audits, as FahrtEdit writes them.
        val p = JSONObject(eigeneDatei().readText())
        p.getJSONArray("audit").put(pcAudit("Reisezweck", "PC", 2_000)).put(pcAudit("Reiseroute", "PC", 2_000))
        eigeneDatei().writeText(p.toString())
        // Only t1 is affected. Its purpose is resent and its route is not.
        probeUndEcht(PcSync::korrekturNachsenden, 1)
        TestSupport.leereAblage()
        val t = laden().trips.single()
        assertEquals("PC-Zweck", t.purpose)
        assertEquals("Handy-Route", t.route)
    }

    @Test fun `sitze-pruefen stops with an ABBRUCH line when the register refuses`() {
        // In this setup the register refuses, and the job stops at the first line.
        assertTrue(Wartung.sitzePruefen().startsWith("ABBRUCH: Register meldet"))
    }
}
