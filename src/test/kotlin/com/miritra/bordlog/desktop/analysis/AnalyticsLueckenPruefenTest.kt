/*
 * Builds one phone package in an emptied test store and checks the text report from
 * Wartung.lueckenPruefen. The lower-case filter "b-a" selects B-A 1 and leaves out M-X 9. For that
 * vehicle the report shows the gap from the last trip end to the odometer, and every break in the
 * kilometre chain.
 */
package com.miritra.bordlog.desktop.analysis

import com.miritra.bordlog.desktop.TestSupport
import com.miritra.bordlog.desktop.TestSupport.fahrer
import com.miritra.bordlog.desktop.TestSupport.fahrt
import com.miritra.bordlog.desktop.TestSupport.fahrzeug
import com.miritra.bordlog.desktop.TestSupport.paket
import com.miritra.bordlog.desktop.data.Wartung
import kotlin.test.Test
import kotlin.test.assertTrue

class AnalyticsLueckenPruefenTest {
    private val t0 = 1_700_000_000_000L

    @Test fun `--luecken-pruefen reports tail gap and chain breaks per matching vehicle`() {
        TestSupport.webdav()
        TestSupport.leereAblage()
        TestSupport.legePaket("handyA", paket("handyA",
            listOf(fahrzeug("v1", "B-A 1", km = 10_300), fahrzeug("v2", "M-X 9")), listOf(fahrer("d1", "Anna")),
            listOf(fahrt("t1", "v1", "d1", 10_000, 10_100, t0), fahrt("t2", "v1", "d1", 10_150, 10_200, t0 + 7_200_000))))
        val bericht = Wartung.lueckenPruefen("b-a")
        assertTrue("=== B-A 1" in bericht && "M-X 9" !in bericht, bericht)
        // The end gap is the odometer of 10,300 minus 10,200, the highest trip end.
        assertTrue("Endluecke: 100 km" in bericht, bericht)
        // The single break lies between t1, which ends at 10,100, and t2, which starts at 10,150.
        assertTrue("Bruchstellen der Kilometerkette: 1" in bericht && "10100 -> 10150   Differenz 50 km" in bericht, bericht)
    }
}
