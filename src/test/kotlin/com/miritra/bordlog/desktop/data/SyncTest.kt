/*
 * Tests PcSync and loading against the WebDAV test server. Each test starts from a bound PC, and
 * the binding is removed afterwards. Loading merges every phone package, the PC's own package and
 * fleet.json, and records packages it cannot read. Writes go through PcSync.stapel, which only
 * keeps a change when its whole block succeeds, and then through the upload. The licence gate
 * blocks both the writes and the upload.
 */
package com.miritra.bordlog.desktop.data

import com.miritra.bordlog.desktop.TestSupport
import com.miritra.bordlog.desktop.TestSupport.eigeneDatei
import com.miritra.bordlog.desktop.TestSupport.fahrer
import com.miritra.bordlog.desktop.TestSupport.fahrt
import com.miritra.bordlog.desktop.TestSupport.fahrzeug
import com.miritra.bordlog.desktop.TestSupport.laden
import com.miritra.bordlog.desktop.TestSupport.paket
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONObject

class SyncTest {
    private lateinit var base: String
    private val t0 = 1_700_000_000_000L

    /**
     * syncBereit returns the server base path for the state files.
     */
    @BeforeTest fun vorher() { base = TestSupport.syncBereit() }

    @AfterTest fun nachher() = TestSupport.ungebunden()

    @Test fun `load merges two phone packages, the own package and fleet json, reports unreadable ones`() {
        TestSupport.legePaket("handyA", paket("handyA", listOf(fahrzeug("v1", "B-A 1")), listOf(fahrer("d1", "Anna")),
            listOf(fahrt("t1", "v1", "d1", 100, 150, t0, "alt", updatedAt = 1_000))))
        // t1 is in both phone packages. The copy with updatedAt 2,000 beats the one with 1,000.
        TestSupport.legePaket("handyB", paket("handyB", trips = listOf(fahrt("t1", "v1", "d1", 100, 150, t0, "neu", updatedAt = 2_000),
            fahrt("t2", "v1", "d1", 150, 170, t0 + 7_200_000))))
        // A package that is not valid JSON is skipped and listed by its file name.
        TestSupport.legePaket("kaputt", "{")
        TestSupport.dav("PUT", "$base/fleet.json", """{"name":"Testflotte","receiptsFolder":"Belege"}""")
        // Bernd exists only in the PC's own package, so his presence shows that package was
        // merged.
        PcSync.stapel { PcSync.upsertFahrer("d2", null, mapOf("name" to "Bernd")) }

        val f = laden()
        assertEquals("neu", f.trips.single { it.uuid == "t1" }.purpose)
        assertEquals(setOf("t1", "t2"), f.trips.map { it.uuid }.toSet())
        assertEquals(setOf("Anna", "Bernd"), f.drivers.map { it.name }.toSet())
        assertEquals("Testflotte", f.name)
        assertEquals("Belege", f.receiptsFolder)
        // Three devices: handyA, handyB and the PC's own package. The unreadable package is not
        // counted.
        assertEquals(3, f.deviceCount)
        assertEquals(listOf("kaputt.json"), f.unlesbarePakete)
        assertTrue(f.packages.any { it.deviceId == Settings.pcKennung })
    }

    @Test fun `a vehicle saved by Fahrzeug reaches the server and a fresh load, an unchanged save writes nothing`() {
        TestSupport.legePaket("handyA", paket("handyA", drivers = listOf(fahrer("d1", "Anna"))))
        // A null return means success; on failure speichere returns a Kader.Fehler.
        assertNull(Fahrzeug.speichere(null, "B-XY 1", "Golf", "Diesel", 5_000, false, "", "", emptySet(), false, false, ""))
        // The save is uploaded straight away, so no upload is left pending.
        assertFalse(PcSync.uploadOffen())
        assertNotNull(TestSupport.holeDatei("$base/state/${Settings.pcKennung}.json"))

        TestSupport.leereAblage()   // the fresh load must come from the server copy
        val v = laden().vehicles.single()
        assertEquals("B-XY 1", v.numberplate)
        assertEquals(5_000, v.currentMileage)
        val a = laden().audit.single { it.entityUuid == v.uuid }
        assertEquals(listOf("Vehicle", "CREATE", "PC"), listOf(a.entityType, a.action, a.source))

        // Unchanged save: btMac "" and allowedDriverUuids "" against missing keys count as equal.
        val vorher = TestSupport.holeDatei("$base/state/${Settings.pcKennung}.json")
        // When nothing differs, the own file is not written locally and the server copy is not
        // touched.
        assertNull(Fahrzeug.speichere(v.uuid, "B-XY 1", "Golf", "Diesel", 5_000, true, "", "", emptySet(), false, false, ""))
        assertFalse(eigeneDatei().exists())
        assertEquals(vorher, TestSupport.holeDatei("$base/state/${Settings.pcKennung}.json"))
    }

    @Test fun `a failing stapel leaves the own package as it was, a failed upload stays pending`() {
        TestSupport.legePaket("handyA", paket("handyA", drivers = listOf(fahrer("d1", "Anna"))))
        PcSync.stapel { PcSync.upsertFahrer("d2", null, mapOf("name" to "Bernd")) }
        val vorher = eigeneDatei().readText()
        // The upsert and the audit inside this block must not last, because the block throws.
        assertFailsWith<IllegalStateException> {
            PcSync.stapel {
                PcSync.upsertFahrer("d3", null, mapOf("name" to "Carla"))
                PcSync.audit("d3", "CREATE", "x")
                error("boom")
            }
        }
        assertEquals(vorher, eigeneDatei().readText())

        assertTrue(PcSync.uploadOffen())
        PcSync.sessionPassword = "falsch"
        // With a wrong session password the upload throws an HTTP error and stays pending.
        assertFailsWith<WebDavSource.HttpException> { PcSync.hochladen() }
        assertTrue(PcSync.uploadOffen())
        PcSync.sessionPassword = TestSupport.DAV_PASSWORD
        PcSync.hochladen()
        assertFalse(PcSync.uploadOffen())
        // The uploaded state matches the local file from before the failed stapel.
        assertEquals(vorher, TestSupport.holeDatei("$base/state/${Settings.pcKennung}.json"))
    }

    @Test fun `upsert keeps an explicit null, drops a Kotlin null and always moves updatedAt past the base`() {
        // A base updatedAt far past the current clock makes the result of the "past the base" rule
        // easy to predict.
        val roh = fahrt("t1", "v1", null, 100, 150, t0, updatedAt = Long.MAX_VALUE / 2).put("driverName", "Frei").toString()
        // A Kotlin null removes the key, while JSONObject.NULL is stored as an explicit JSON null.
        PcSync.upsertFahrt("t1", roh, mapOf("driverUuid" to "d1", "driverName" to null, "route" to JSONObject.NULL))
        val t = JSONObject(eigeneDatei().readText()).getJSONArray("trips").getJSONObject(0)
        assertFalse(t.has("driverName"))
        assertTrue(t.has("route") && t.isNull("route"))
        // The new updatedAt is the base plus one, even though the clock is lower than the base.
        assertEquals(Long.MAX_VALUE / 2 + 1, t.getLong("updatedAt"))
        assertTrue(t.has("adminCorrectedAt"))
    }

    @Test fun `writes are refused behind the licence gate`() {
        TestSupport.legePaket("handyA", paket("handyA", drivers = listOf(fahrer("d1", "Anna"))))
        PcSync.stapel { PcSync.upsertFahrer("d2", null, mapOf("name" to "Bernd")) }
        // ungebunden removes the binding, which closes the licence gate for the rest of the test.
        TestSupport.ungebunden()
        assertEquals(Kader.Fehler("lock.title"),
            Fahrzeug.speichere(null, "B-XY 1", "Golf", "Diesel", 5_000, false, "", "", emptySet(), false, false, ""))
        assertFailsWith<IllegalStateException> { PcSync.hochladen() }
        // The stapel before the gate closed never reached the server, and the blocked upload adds
        // nothing.
        assertNull(TestSupport.holeDatei("$base/state/${Settings.pcKennung}.json"))
        // The real run aborts with a message, while the probe run still produces a report.
        assertTrue(PcSync.erfasserNachtrag(false).startsWith("ABBRUCH: Schreiben gesperrt"))
        assertTrue(PcSync.erfasserNachtrag(true).contains("PROBE:"))
    }
}
