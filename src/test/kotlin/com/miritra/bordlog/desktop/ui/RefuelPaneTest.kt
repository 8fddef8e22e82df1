/*
 * Drives the refuel pane against the server with three refuellings of v1 at 1 000, 1 300 and 1 600
 * km. The middle one is partial, and the first carries a receipt path and a price per litre. The
 * test switches the volume unit to US gallons. The after-test step restores the metric preset and
 * reloads the units so later tests see litres again.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.miritra.bordlog.desktop.TestSupport
import com.miritra.bordlog.desktop.TestSupport.fahrzeug
import com.miritra.bordlog.desktop.TestSupport.obj
import com.miritra.bordlog.desktop.TestSupport.paket
import com.miritra.bordlog.desktop.data.Settings
import com.miritra.bordlog.desktop.data.Units
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.json.JSONArray

/** Refuel pane against the WebDAV test server, behind the licence gate. */
@OptIn(ExperimentalTestApi::class)
class RefuelPaneTest {
    private val t0 = 1_700_000_000_000L

    /**
     * The date grows with the km value, so refuellings sort by mileage; the station name carries
     * the uuid.
     */
    private fun tankung(uuid: String, km: Long, liter: Double, summe: Double, voll: Boolean = true) = obj(
        "uuid" to uuid, "vehicleUuid" to "v1", "date" to t0 + km, "liters" to liter, "totalSum" to summe,
        "mileage" to km, "currency" to "EUR", "fullTank" to voll, "stationName" to "Tanke $uuid", "updatedAt" to 1L,
    )

    @BeforeTest fun vorher() {
        I18n.switch("de")
        TestSupport.syncBereit()
        TestSupport.legePaket("handyA", paket("handyA", listOf(fahrzeug("v1", "B-A 1")), extra = mapOf(
            "refuelings" to JSONArray(listOf(tankung("r1", 1000, 40.0, 60.0).put("receiptRemotePath", "Belege/fehlt.jpg").put("pricePerLiter", 1.5),
                tankung("r2", 1300, 10.0, 15.0, voll = false), tankung("r3", 1600, 30.0, 45.0))))))
    }

    /**
     * Units.reload must follow the preset change so that the restored units take effect.
     */
    @AfterTest fun nachher() { TestSupport.ungebunden(); Settings.applyUnitPreset(Units.Preset.METRIC); Units.reload() }

    private fun ComposeUiTest.hatText(text: String) =
        runCatching { onNodeWithText(text, substring = true).fetchSemanticsNode() }.isSuccess

    @Test fun `refuellings are summed, a missing receipt is reported and a miscalculation flag is written`() = runComposeUiTest {
        val fleet = TestSupport.laden()
        var geladen = 0
        Settings.unitVolume = "gal_us"; Units.reload()
        setContent { BordLogTheme { RefuelPane(fleet) { geladen++ } } }
        // The costs add up to 60 + 15 + 45 = 120,00 €. Full-to-full from 1 000 to 1 600 km uses 10
        // + 30 = 40 l over 600 km, which gives 6,7 l/100 km even with gallons set.
        onNodeWithText("120,00 €").assertExists()
        onNodeWithText("6,7 l/100 km").assertExists()
        // 1,5 € per litre times about 3,785 litres per US gallon gives 5,68 € per gallon.
        onNodeWithText("5,68 €/gal", substring = true).assertExists()

        onNodeWithText("Beleg").performClick()
        waitUntil(timeoutMillis = 20_000) { hatText("Der Beleg liegt auf dem Server") }

        // Newest first: the partial r2 lies in the only full-to-full segment; flagged, no average is left.
        onAllNodesWithText("Als Fehlberechnung markieren")[1].performClick()
        waitUntil(timeoutMillis = 20_000) { hatText("Markierung aufheben") }
        onNodeWithText("6,7 l/100 km").assertDoesNotExist()
        // The flag is stored as a set of refuelling uuids, and the reload callback ran once for
        // this single write.
        assertEquals(setOf("r2"), TestSupport.laden().fehlberechnungen)
        assertEquals(1, geladen)
    }
}
