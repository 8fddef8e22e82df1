/*
 * Checks three fleet rules by calling the action classes and the data layer directly, with no UI,
 * and reading the results back with laden. The package holds active v1, parked v3, and parked v5
 * with GoBD off and one trip.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.TestSupport
import com.miritra.bordlog.desktop.TestSupport.laden
import com.miritra.bordlog.desktop.TestSupport.fahrer
import com.miritra.bordlog.desktop.TestSupport.fahrt
import com.miritra.bordlog.desktop.TestSupport.fahrzeug
import com.miritra.bordlog.desktop.TestSupport.paket
import com.miritra.bordlog.desktop.data.Fahrzeug
import com.miritra.bordlog.desktop.data.Kader
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the fleet jobs rest on, through the action classes the fleet pane joins. */
class FleetRegelnTest {
    @BeforeTest fun vorher() {
        TestSupport.syncBereit()
        TestSupport.legePaket("handyA", paket("handyA",
            listOf(fahrzeug("v1", "B-A 1"), fahrzeug("v3", "B-P 3").put("archivedAt", 7L),
                fahrzeug("v5", "B-R 7").put("archivedAt", 7L).put("gobdDisabledAt", 5L)),
            listOf(fahrer("d1", "Anna", admin = true)),
            listOf(fahrt("t1", "v5", "d1", 10_000, 10_050, 1_700_000_000_000L))))
    }

    @AfterTest fun nachher() = TestSupport.ungebunden()

    private fun fz(uuid: String) = laden().vehicles.first { it.uuid == uuid }

    @Test fun `the last active vehicle is not parked`() {
        // v1 is the only vehicle that is not parked, so parking it is refused with
        // veh_archive_last and archivedAt stays null.
        assertEquals(Kader.Fehler("veh_archive_last"), ParkVehicleAction(fz("v1")).invoke())
        assertNull(fz("v1").archivedAt)
    }

    @Test fun `GoBD once switched off is not switched on again`() {
        val v5 = fz("v5")
        // The save returns null, meaning no error. The name changes, but gobdDisabledAt keeps its
        // earlier value 5.
        assertNull(SaveVehicleAction(v5, v5.numberplate, "Neuer Name", "", v5.currentMileage, true, "", "",
            emptySet(), false, false, "DE").invoke())
        val neu = fz("v5")
        assertEquals("Neuer Name", neu.name)
        assertEquals(5L, neu.gobdDisabledAt)
        assertNull(neu.taxRegime)
    }

    @Test fun `a vehicle with trips is not deleted`() {
        // v5 has trip t1, so loesche refuses with drivers_delete_failed and the vehicle stays.
        assertEquals(Kader.Fehler("drivers_delete_failed"), Fahrzeug.loesche("v5"))
        assertTrue(laden().vehicles.any { it.uuid == "v5" })
    }
}
