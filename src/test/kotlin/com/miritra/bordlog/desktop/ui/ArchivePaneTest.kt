/*
 * Compose UI test of ArchivePane with German text, against the WebDAV test server and a bound PC.
 * Before each test, the archive job queue is cleared and a package is added with one archived
 * vehicle and two removed members. Each click starts an "archiv" job. The test waits for that job
 * to finish and then checks both the data reloaded from the server and the UI, which recomposes
 * through the reload callback.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.miritra.bordlog.desktop.TestSupport
import com.miritra.bordlog.desktop.TestSupport.laden
import com.miritra.bordlog.desktop.TestSupport.fahrer
import com.miritra.bordlog.desktop.TestSupport.fahrzeug
import com.miritra.bordlog.desktop.TestSupport.paket
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Archive pane against the WebDAV test server, behind the licence gate (bound PC in test prefs). */
@OptIn(ExperimentalTestApi::class)
class ArchivePaneTest {
    @BeforeTest fun vorher() {
        I18n.switch("de")
        TestSupport.syncBereit()
        // The archive job queue is cleared so that an earlier test cannot leave a job running.
        Auftraege.fuer("archiv").leere()
        TestSupport.legePaket("handyA", paket("handyA",
            listOf(fahrzeug("v1", "B-A 1"), fahrzeug("v8", "B-X 8").put("archivedAt", 7L).put("inArchiveAt", 8L)),
            listOf(fahrer("d1", "Anna", admin = true), fahrer("d2", "Bert").put("archivedAt", 9L),
                fahrer("d3", "Cora").put("archivedAt", 9L))))
    }

    @AfterTest fun nachher() = TestSupport.ungebunden()


    @Test fun `archived vehicle leaves the archive, removed members are restored or deleted`() = runComposeUiTest {
        var fleet by mutableStateOf(laden())
        // The callback reloads from the server. Assigning the state variable recomposes the pane.
        setContent { BordLogTheme { ArchivePane(fleet) { fleet = laden() } } }
        val auftrag = Auftraege.fuer("archiv")
        // Waits up to 20 s for the archive job to finish.
        fun fertig() = waitUntil(timeoutMillis = 20_000) { !auftrag.laeuft }

        onNodeWithText("Exportieren").assertExists()
        onNodeWithText("Aus dem Archiv").performClick()
        fertig()
        // Leaving the archive only clears inArchiveAt. archivedAt stays set.
        laden().vehicles.first { it.uuid == "v8" }.let { assertNull(it.inArchiveAt); assertNotNull(it.archivedAt) }
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("B-X 8").fetchSemanticsNodes().isEmpty() }

        // Members by name: Bert, Cora.
        onAllNodesWithText("Wieder aufnehmen")[0].performClick()
        fertig()
        assertNull(laden().drivers.first { it.uuid == "d2" }.archivedAt)
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Bert").fetchSemanticsNodes().isEmpty() }

        // Cora's card: the delete icon is the only clickable node without a text.
        onNode(hasClickAction() and !hasText("Wieder aufnehmen")).performClick()
        // The confirmation dialog names the member and says that no trip refers to her.
        onNodeWithText("Cora endgültig löschen?").assertExists()
        onNodeWithText("Auf dieses Mitglied verweist keine einzige Fahrt", substring = true).assertExists()
        // onLast selects the last of the matching "Endgültig löschen" texts, which is the dialog's
        // confirm button.
        onAllNodesWithText("Endgültig löschen").onLast().performClick()
        fertig()
        assertTrue(laden().drivers.none { it.uuid == "d3" })
        // Once the last entry is gone, the pane shows its empty-state text.
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Hier landen archivierte Fahrzeuge", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
