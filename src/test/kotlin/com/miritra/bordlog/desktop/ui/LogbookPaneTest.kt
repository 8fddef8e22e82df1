/*
 * Drives the logbook pane against the server with one vehicle at 10 300 km and two trips. There is
 * a 50 km gap between the trips (10 100 to 10 150) and 100 km after the last trip (10 200 to 10
 * 300). Each test counts calls of the reload callback in geladen and waits for one call, which
 * marks a finished write, then reads the trips back with laden. Only the third test loads the
 * fleet again on reload, because it checks the screen after the write.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.miritra.bordlog.desktop.TestSupport
import com.miritra.bordlog.desktop.TestSupport.fahrer
import com.miritra.bordlog.desktop.TestSupport.fahrt
import com.miritra.bordlog.desktop.TestSupport.fahrzeug
import com.miritra.bordlog.desktop.TestSupport.paket
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Logbook pane against the WebDAV test server, behind the licence gate (bound PC in the test prefs):
 * trips 10 000→10 100 (Anna, "Alpha") and 10 150→10 200 (free text "Bob", "Beta"), odometer 10 300.
 */
@OptIn(ExperimentalTestApi::class)
class LogbookPaneTest {
    private val t0 = 1_700_000_000_000L

    @BeforeTest fun vorher() {
        I18n.switch("de")
        TestSupport.syncBereit()
        TestSupport.legePaket("handyA", paket("handyA",
            listOf(fahrzeug("v1", "B-A 1", km = 10_300)), listOf(fahrer("d1", "Anna")),
            listOf(fahrt("t1", "v1", "d1", 10_000, 10_100, t0, "Alpha"),
                fahrt("t2", "v1", null, 10_150, 10_200, t0 + 7_200_000, "Beta").put("driverName", "Bob"))))
    }

    @AfterTest fun nachher() = TestSupport.ungebunden()


    @Test fun `logbook shows newest first with gap markers, a trip edit with km warning is saved after Trotzdem`() = runComposeUiTest {
        var geladen by mutableStateOf(0)
        val fleet = TestSupport.laden()
        setContent { BordLogTheme { LogbookPane(fleet) { geladen++ } } }
        // Each documentable break shows as a marker and as a line of the summary card.
        onAllNodesWithText("50 km fehlen in der Kilometerkette", substring = true).assertCountEquals(2)
        onAllNodesWithText("100 km stehen am Fahrzeug", substring = true).assertCountEquals(2)
        // Newest first: Beta, two hours later than Alpha, sits higher on screen.
        val beta = onNodeWithText("Beta").fetchSemanticsNode().positionInRoot.y
        assertTrue(beta < onNodeWithText("Alpha").fetchSemanticsNode().positionInRoot.y)

        onNodeWithText("Beta").performClick()
        // Raising the end to 10 210 makes the odometer difference disagree with the trip's
        // distance, so saving first shows a warning and needs Trotzdem speichern.
        onNodeWithText("Tacho Ende (km)").performTextReplacement("10210")
        onNodeWithText("Speichern").performClick()
        waitUntil(timeoutMillis = 20_000) { hatText("Tacho-Differenz und Strecke widersprechen sich") }
        onNodeWithText("Trotzdem speichern").performClick()
        waitUntil(timeoutMillis = 20_000) { geladen == 1 }
        assertEquals(10_210L, TestSupport.laden().trips.single { it.uuid == "t2" }.endMileage)
    }

    @Test fun `a documentable gap is written as a GAP trip with its reason`() = runComposeUiTest {
        var geladen by mutableStateOf(0)
        val fleet = TestSupport.laden()
        setContent { BordLogTheme { LogbookPane(fleet) { geladen++ } } }
        // The text up to " – Zum" matches the marker's link, which tells it apart from the summary
        // line.
        onNodeWithText("50 km fehlen in der Kilometerkette – Zum", substring = true).performClick()
        onNodeWithText("Grund (Pflicht)").performTextReplacement("Werkstatt")
        onNodeWithText("eintragen").performClick()
        waitUntil(timeoutMillis = 20_000) { geladen == 1 }
        val gap = TestSupport.laden().trips.single { it.isGap }
        // The GAP trip spans exactly the missing 10 100 to 10 150 km and stores the reason as its
        // purpose.
        assertEquals(listOf(10_100L, 10_150L), listOf(gap.startMileage, gap.endMileage))
        assertEquals("Werkstatt", gap.purpose)
    }

    @Test fun `free-text trips are assigned to a driver`() = runComposeUiTest {
        var geladen by mutableStateOf(0)
        var fleet by mutableStateOf(TestSupport.laden())
        setContent { BordLogTheme { LogbookPane(fleet) { fleet = TestSupport.laden(); geladen++ } } }
        // The driver filter lists Bob as a free-text entry, and choosing him offers to assign his
        // trips.
        onNodeWithContentDescription("Fahrer").performClick()
        onNodeWithText("Bob (Freitext)").performClick()
        onNodeWithText("Fahrer zuordnen").performClick()
        onNodeWithText("Fahrer wählen").performClick()
        onNodeWithText("Anna").performClick()
        // The button reads 1 zuordnen because one trip carries the name Bob.
        onNodeWithText("1 zuordnen").performClick()
        waitUntil(timeoutMillis = 20_000) { geladen == 1 }
        val t2 = TestSupport.laden().trips.single { it.uuid == "t2" }
        // Assigning sets the driver uuid and clears the free-text name.
        assertEquals("d1", t2.driverUuid)
        assertEquals(null, t2.driverName)
        // "Bob" has left the driver list, so the list shows all drivers' trips again.
        waitUntil(timeoutMillis = 20_000) { hatText("Alpha") && hatText("Beta") }
    }

    /**
     * Returns true only when exactly one node contains the text; no match or several matches give
     * false.
     */
    private fun androidx.compose.ui.test.ComposeUiTest.hatText(text: String) =
        runCatching { onNodeWithText(text, substring = true).fetchSemanticsNode() }.isSuccess
}
