/*
 * Drives the fleet pane against the server: search, sort and filter, creating and editing
 * vehicles, parking, deleting, archiving and reactivating, tyre changes and vehicle images. Every
 * test starts from the same package: v1 active, v2 active with GoBD off at 50 000 km, v3 and v5
 * parked, one admin driver, trips on v5 and v2, and one mounted summer set on v1. Writes run
 * through the fuhrpark job queue. Tests wait for that queue to stop before reading the stored
 * state back with laden, and the pane's reload callback loads the fleet again so the screen
 * follows what was stored.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.miritra.bordlog.desktop.TestSupport
import com.miritra.bordlog.desktop.TestSupport.laden
import com.miritra.bordlog.desktop.TestSupport.fahrer
import com.miritra.bordlog.desktop.TestSupport.fahrt
import com.miritra.bordlog.desktop.TestSupport.fahrzeug
import com.miritra.bordlog.desktop.TestSupport.obj
import com.miritra.bordlog.desktop.TestSupport.paket
import com.miritra.bordlog.desktop.data.Fahrzeug
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Medien
import com.miritra.bordlog.desktop.data.PcSync
import com.miritra.bordlog.desktop.data.Settings
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONArray

/** Fleet pane against the WebDAV test server, behind the licence gate (bound PC in test prefs). */
@OptIn(ExperimentalTestApi::class)
class FleetPaneTest {
    private val t0 = 1_700_000_000_000L

    @BeforeTest fun vorher() {
        I18n.switch("de")
        TestSupport.syncBereit()
        // Emptying the fuhrpark queue keeps a job left over from an earlier test from holding up
        // this test's waits.
        Auftraege.fuer("fuhrpark").leere()
        // v3 has no trips and v5 has trip t1, so v3 is the only parked vehicle that can be deleted
        // later.
        TestSupport.legePaket("handyA", paket("handyA",
            listOf(fahrzeug("v1", "B-A 1"), fahrzeug("v2", "B-Z 9", km = 50_000).put("gobdDisabledAt", 5L),
                fahrzeug("v3", "B-P 3").put("archivedAt", 7L), fahrzeug("v5", "B-R 7").put("archivedAt", 7L)),
            listOf(fahrer("d1", "Anna", admin = true)),
            listOf(fahrt("t1", "v5", "d1", 10_000, 10_050, t0), fahrt("t2", "v2", "d1", 50_000, 50_010, t0)),
            extra = mapOf("tyreSets" to JSONArray(listOf(obj("uuid" to "ts1", "vehicleUuid" to "v1", "kind" to "SUMMER",
                "name" to "Sommer alt", "sizeFront" to "205/55 R16", "mountedAt" to t0, "createdAt" to t0, "updatedAt" to 1L))))))
    }

    @AfterTest fun nachher() = TestSupport.ungebunden()

    /**
     * Looks a vehicle up by plate. first throws when no vehicle has that plate, which fails the
     * test.
     */
    private fun fz(f: Fleet, kz: String) = f.vehicles.first { it.numberplate == kz }

    /** Shows the pane; its reload fetches the server state again, as the program's reload does. */
    private fun ComposeUiTest.zeige() {
        var fleet by mutableStateOf(laden())
        setContent { BordLogTheme { FleetPane(fleet) { fleet = laden() } } }
    }
    /**
     * Waits up to 20 s for the fuhrpark queue to stop running; a longer job fails the test with a
     * timeout.
     */
    private fun ComposeUiTest.fertig() = waitUntil(timeoutMillis = 20_000) { !Auftraege.fuer("fuhrpark").laeuft }
    /**
     * Returns true only when exactly one node contains the text. fetchSemanticsNode throws on no
     * match and also on several matches, so both of those give false.
     */
    private fun ComposeUiTest.hatText(text: String) =
        runCatching { onNodeWithText(text, substring = true).fetchSemanticsNode() }.isSuccess
    /**
     * Finds a text field by its label: a node that accepts text input and shows the label text.
     */
    private fun ComposeUiTest.feld(label: String) = onNode(hasSetTextAction() and hasText(label))
    /**
     * Matches a toggleable node of the given role, which tells the member checkbox apart from the
     * GoBD switch.
     */
    private fun rolle(r: Role) = isToggleable() and SemanticsMatcher.expectValue(SemanticsProperties.Role, r)
    /**
     * Gives the node's top edge in root coordinates; comparing two of these shows which one is
     * higher on screen.
     */
    private fun ComposeUiTest.oben(text: String) = onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun `active vehicles are searched, filtered by GoBD, sorted and opened`() = runComposeUiTest {
        zeige()
        // Before sorting, B-A 1 is above B-Z 9. Sorting by km descending puts B-Z 9 first because
        // it has 50 000 km.
        assertTrue(oben("B-A 1") < oben("B-Z 9"))
        onNodeWithText("km ↓").performClick()
        assertTrue(oben("B-Z 9") < oben("B-A 1"))
        // The filter keeps only vehicles with GoBD off, so B-A 1 disappears. Alle clears the
        // filter before the search starts.
        onNodeWithText("Nur ohne GoBD").performClick()
        onNodeWithText("B-A 1").assertDoesNotExist()
        onNodeWithText("Alle").performClick()
        // The lowercase query "z 9" still finds B-Z 9 and hides B-A 1.
        feld("Suchen (Kennzeichen, Modell oder Kraftstoff)").performTextInput("z 9")
        onNodeWithText("B-A 1").assertDoesNotExist()
        onNodeWithText("B-P 3").assertExists()   // parked list ignores the search
        onNodeWithText("B-Z 9").performClick()
        onNodeWithText("Fahrzeug bearbeiten").assertExists()
    }

    @Test fun `a new vehicle is saved, a taken plate is reported inside its dialog`() = runComposeUiTest {
        zeige()
        onNodeWithText("Neues Fahrzeug").performClick()
        // The lowercase b-a 1 still collides with the active B-A 1.
        feld("Kennzeichen").performTextInput("b-a 1")
        feld("Modell / Bezeichnung").performTextInput("Golf")
        onNodeWithText("Speichern").performClick()
        fertig()
        // The refusal arrives after the job ends and is shown inside the dialog, which stays open.
        // The last Neues Fahrzeug node belongs to that dialog.
        waitUntil(timeoutMillis = 20_000) { hatText("Dieses Kennzeichen führt bereits ein aktives Fahrzeug") }
        onAllNodesWithText("Neues Fahrzeug").onLast().assertExists()
        feld("Kennzeichen").performTextReplacement("B-N 5")
        onNodeWithText("Speichern").performClick()
        fertig()
        val neu = fz(laden(), "B-N 5")
        assertEquals("Golf", neu.name)
        // A new vehicle starts with GoBD on, so gobdDisabledAt stays null.
        assertNull(neu.gobdDisabledAt)
        // The dialog closes once the save succeeds. After that, the earlier plate error must not
        // stay on screen.
        waitUntil(timeoutMillis = 20_000) { !hatText("Speichern") }
        onNodeWithText("Dieses Kennzeichen", substring = true).assertDoesNotExist()
    }

    @Test fun `an edit stores odometer, members and GoBD off after the warning, which cannot be undone`() = runComposeUiTest {
        zeige()
        onNodeWithText("B-A 1").performClick()
        feld("Aktueller Tachostand (km)").performTextReplacement("12000")
        // Anna is the only driver, so there is exactly one checkbox. Turning the switch off opens
        // a confirmation before GoBD is marked off.
        onNode(rolle(Role.Checkbox)).performScrollTo().performClick()   // the only member, Anna
        onNode(rolle(Role.Switch)).performScrollTo().performClick()
        onNodeWithText("GoBD-Modus abschalten?").assertExists()
        onNodeWithText("Abschalten").performClick()
        onNodeWithText("GoBD-Modus abgeschaltet").assertExists()
        onNodeWithText("Speichern").performClick()
        fertig()
        val v1 = fz(laden(), "B-A 1")
        assertNotNull(v1.gobdDisabledAt)
        assertEquals(12_000L, v1.currentMileage)
        // Members are stored as a JSON array of driver uuids.
        assertEquals("[\"d1\"]", v1.allowedDriverUuids)
        waitUntil(timeoutMillis = 20_000) { !hatText("Speichern") }
        // Reopening the vehicle shows that turning GoBD off is final: a notice appears and the
        // switch is disabled.
        onNodeWithText("B-A 1").performClick()
        onNodeWithText("Der GoBD-Modus lässt sich nicht", substring = true).assertExists()
        onNode(rolle(Role.Switch)).assertIsNotEnabled()
    }

    @Test fun `a vehicle is parked, an unused one deleted, one archived and one reactivated`() = runComposeUiTest {
        zeige()
        onNodeWithText("B-Z 9").performClick()
        onNodeWithText("Fahrzeug stilllegen").performScrollTo().performClick()
        onNodeWithText("B-Z 9 stilllegen?").assertExists()
        // The last match is the confirm button in the dialog; the first is the button in the
        // editor.
        onAllNodesWithText("Fahrzeug stilllegen").onLast().performClick()
        fertig()
        assertNotNull(fz(laden(), "B-Z 9").archivedAt)
        // Parking B-Z 9 leaves three parked vehicles, each with its own reactivate button.
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("In Betrieb nehmen").fetchSemanticsNodes().size == 3 }

        // Only B-P 3 has neither trips nor refuellings, so only it offers the delete; its tyre set goes with it.
        PcSync.upsertReifen("ts3", null, mapOf("vehicleUuid" to "v3"))
        onNodeWithText("Endgültig löschen").performClick()
        onNodeWithText("B-P 3 endgültig löschen?").assertExists()
        onAllNodesWithText("Endgültig löschen").onLast().performClick()
        fertig()
        assertTrue(laden().vehicles.none { it.numberplate == "B-P 3" })
        // The PC's own file no longer mentions ts3, so the tyre set went with the vehicle.
        assertTrue("ts3" !in TestSupport.eigeneDatei().readText())

        // Parked list by plate: B-R 7, B-Z 9.
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Ins Archiv").fetchSemanticsNodes().size == 2 }
        // Index 1 is B-Z 9. Archiving it removes it from the pane entirely.
        onAllNodesWithText("Ins Archiv")[1].performClick()
        fertig()
        assertNotNull(fz(laden(), "B-Z 9").inArchiveAt)
        waitUntil(timeoutMillis = 20_000) { !hatText("B-Z 9") }
        // Only B-R 7 is still parked, so exactly one reactivate button is left for onNodeWithText
        // to find.
        onNodeWithText("In Betrieb nehmen").performClick()
        fertig()
        assertNull(fz(laden(), "B-R 7").archivedAt)
    }

    @Test fun `a tyre change mounts the new set and moves the old one to the history`() = runComposeUiTest {
        zeige()
        onNodeWithText("B-A 1").performClick()
        onNodeWithText("Sommer alt").assertExists()
        onNodeWithText("Reifenwechsel erfassen").performScrollTo().performClick()
        // Winter picks the set's kind, which is stored as WINTER.
        onNodeWithText("Winter").performClick()
        feld("Bezeichnung (z. B. Michelin CrossClimate 2 205/55 R16)").performTextInput("Alpin")
        feld("Reifengröße Vorderachse").performTextInput("225/45 R17")
        feld("Reifengröße Hinterachse").performTextInput("245/40 R17")
        onNodeWithText("Montieren").performClick()
        fertig()
        // The new set must be v1's only mounted set. The old ts1 gets removedAt and moves to the
        // history line "Sommer alt (bis".
        val saetze = laden().tyreSets.filter { it.vehicleUuid == "v1" }
        val neu = saetze.single { it.montiert }
        assertEquals(listOf("WINTER", "Alpin", "225/45 R17", "245/40 R17"), listOf(neu.kind, neu.name, neu.sizeFront, neu.sizeRear))
        assertNotNull(saetze.single { it.uuid == "ts1" }.removedAt)
        waitUntil(timeoutMillis = 20_000) { !hatText("Montieren") && hatText("· Sommer alt (bis") }
        onNodeWithText("Alpin").assertExists()
    }

    @Test fun `a chosen photo is uploaded and shown, a rotated page replaces the front`() {
        // One write job carries both uploads, and the loops poll its laeuft flag until it stops.
        val auftrag = Schreibauftrag()
        val bild = File.createTempFile("foto", ".jpg").apply { deleteOnExit() }
        // The picture is 40×20, so turning it by 90 degrees makes it 20 wide, which is checked
        // after the page is fetched again.
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", bild)
        // Stores the file as the photo of the vehicle passed in. The path lands under the base
        // folder's Fahrzeugbilder directory.
        SetImageFileRun(fz(laden(), "B-A 1"), auftrag, listOf("seite"), {}).invoke("photoRemotePath", bild)
        while (auftrag.laeuft) Thread.sleep(20)
        val foto = fz(laden(), "B-A 1").photoRemotePath
        assertTrue(foto!!.startsWith("${Settings.base}/Fahrzeugbilder/"), foto)

        // The rotated image goes to the vehicle it came from, into the field it was opened for.
        val gross = mutableStateOf<Triple<String, File, String>?>(Triple("Vorderseite", bild, "regFrontRemotePath"))
        BildGedrehtHandler(SetImageFromMemoryRun(auftrag, listOf("seite"), {}), fz(laden(), "B-A 1"), "regFrontRemotePath", gross)
            .invoke(BildAnsicht.drehe(ImageIO.read(bild), 90))
        assertNull(gross.value)
        while (auftrag.laeuft) Thread.sleep(20)
        // After the job, textFuer gives null for the seite key.
        assertNull(auftrag.textFuer("seite", listOf("seite")))
        val vorn = fz(laden(), "B-A 1").regFrontRemotePath!!
        assertTrue(vorn.startsWith("${Settings.base}/Fahrzeugscheine/"), vorn)
        // Emptying the cache makes Medien.hole fetch the uploaded page rather than a local copy,
        // so a width of 20 shows the turned image was stored.
        TestSupport.leereAblage()
        assertEquals(20, ImageIO.read(Medien.hole(vorn, "")).width)
        // An image that no JPEG writer takes (alpha channel) is refused, nothing empty gets linked.
        assertNotNull(Fahrzeug.setzeBildAusSpeicher("v1", "regBackRemotePath", BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB)))
        // Nothing was linked, so the back page still shows its placeholder in the pane below.
        assertNull(fz(laden(), "B-A 1").regBackRemotePath)

        // With the local cache emptied the pane fetches the photo from the server again.
        TestSupport.leereAblage()
        runComposeUiTest {
            zeige()
            onNodeWithText("B-A 1").performClick()
            waitUntil(timeoutMillis = 20_000) {
                runCatching { onNode(hasContentDescription("Fahrzeugbild")).fetchSemanticsNode() }.isSuccess
            }
            onNodeWithText("Noch kein Bild hinterlegt", substring = true).assertExists() // the back page
        }
    }
}
