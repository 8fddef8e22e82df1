/*
 * Renders the overview and analysis panes from a fleet built from one package. v1 has a 60 km trip
 * and three refuellings. v2 has GoBD off and a 40 km private trip dated 400 days before t0. The
 * expected shares and sums come straight from these numbers, so changing a trip, a date or a
 * refuelling changes the assertions.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.miritra.bordlog.desktop.TestSupport
import com.miritra.bordlog.desktop.TestSupport.fahrer
import com.miritra.bordlog.desktop.TestSupport.fahrt
import com.miritra.bordlog.desktop.TestSupport.fahrzeug
import com.miritra.bordlog.desktop.TestSupport.obj
import com.miritra.bordlog.desktop.TestSupport.paket
import kotlin.test.BeforeTest
import kotlin.test.Test
import org.json.JSONArray

/** Overview and Analysis panes, rendered from a Fleet merged from test packages. */
@OptIn(ExperimentalTestApi::class)
class OverviewPaneTest {
    private val t0 = 1_700_000_000_000L          // Nov 2023
    private val vorJahr = t0 - 400L * 86_400_000 // 2022

    /**
     * Builds a refuelling of v1 whose date is t0 plus the km value in milliseconds, so a higher
     * mileage means a later refuelling.
     */
    private fun tankung(uuid: String, km: Long, liter: Double, summe: Double, voll: Boolean = true) = obj(
        "uuid" to uuid, "vehicleUuid" to "v1", "date" to t0 + km, "liters" to liter, "totalSum" to summe,
        "mileage" to km, "currency" to "EUR", "fullTank" to voll, "updatedAt" to 1L,
    )

    private val fleet = TestSupport.fleetAus(paket("handyA",
        listOf(fahrzeug("v1", "B-A 1", km = 10_300), fahrzeug("v2", "B-B 2").put("gobdDisabledAt", 5L)),
        listOf(fahrer("d1", "Anna"), fahrer("d2", "Bert")),
        listOf(fahrt("t1", "v1", "d1", 10_000, 10_060, t0),
            fahrt("t2", "v2", "d2", 10_000, 10_040, vorJahr).put("categoryKey", "Private")),
        extra = mapOf("refuelings" to JSONArray(listOf(tankung("r1", 1000, 40.0, 60.0),
            tankung("r2", 1300, 10.0, 15.0, voll = false), tankung("r3", 1600, 30.0, 45.0))))))

    @BeforeTest fun deutsch() = I18n.switch("de")

    @Test fun `overview sums the chosen period and flags the non-GoBD vehicle`() = runComposeUiTest {
        setContent { BordLogTheme { OverviewPane(fleet) } }
        // Before a year is chosen, both trips count: 60 of 100 km is 60 %. Choosing 2023 leaves
        // only t1, which gives 100 %.
        onNodeWithText("60 %").assertExists()
        onNodeWithText("Nicht GoBD-konform").assertExists()
        onNodeWithText("Tachostand: 10.300 km", substring = true).assertExists()
        // Index 0 is the first year selector on the pane.
        onAllNodesWithContentDescription("Jahr")[0].performClick()
        onNodeWithText("2023").performClick()
        onNodeWithText("100 %").assertExists()
    }

    @Test fun `analysis ranks drivers and shows fuel cost, asking for a vehicle first`() = runComposeUiTest {
        setContent { BordLogTheme { AnalysisPane(fleet) } }
        onNodeWithText("Anna").assertExists()
        onNodeWithText("Bert").assertExists()
        // The fuel cost is the sum of all three refuellings: 60 + 15 + 45 = 120,00 EUR.
        onNodeWithText("120,00 EUR").assertExists()
        onNodeWithText("Bitte ein Fahrzeug wählen", substring = true).assertExists()
        // Choosing v1 limits the ranking to its drivers, so Bert, who only drove v2, disappears.
        onAllNodesWithText("Wagen B-A 1 (B-A 1)")[0].performClick()
        onNodeWithText("Bitte ein Fahrzeug wählen", substring = true).assertDoesNotExist()
        onNodeWithText("Bert").assertDoesNotExist()
    }
}
