/*
 * Renders Fensterinhalt, the content main() shows, in a Compose UI test and finds its parts by
 * their I18n labels. Before each test the PC is unbound, the server settings are empty and the app
 * lock is off. After each test the lock is switched off again, so a password set in one test
 * cannot lock the next. The tests cover the licence gate on every pane, the lock password prompt,
 * and the quit question while a write job runs.
 */
package com.miritra.bordlog.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.miritra.bordlog.desktop.data.AppLock
import com.miritra.bordlog.desktop.data.Settings
import com.miritra.bordlog.desktop.ui.Auftraege
import com.miritra.bordlog.desktop.ui.I18n
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Der Fensterinhalt, wie main() ihn zeigt: App, App-Sperre und Rueckfrage beim Beenden. */
@OptIn(ExperimentalTestApi::class)
class MainFensterTest {

    @BeforeTest
    fun ungebunden() {
        TestSupport.ungebunden(); Settings.url = ""; Settings.user = ""
        AppLock.schalteAus()
    }

    @AfterTest
    fun aufraeumen() = AppLock.schalteAus()

    @Test
    fun `ohne Freischaltung oeffnet das Fenster die Einstellungen, jeder andere Bereich zeigt die Sperre`() = runComposeUiTest {
        setContent { Fensterinhalt(mutableStateOf(false)) {} }
        // The settings entry must be the selected one; onFirst is used because the label can occur
        // in more than one node.
        onAllNodes(hasText(I18n.t("nav.settings")) and isSelected()).onFirst().assertExists()
        // The settings pane is reachable without unlocking, so the lock title must be absent
        // there.
        assertEquals(0, onAllNodes(hasText(I18n.t("lock.title"))).fetchSemanticsNodes().size)
        // Every other entry of Pane must show the lock title after its navigation label is
        // clicked.
        for (p in Pane.entries.filter { it != Pane.SETTINGS }) {
            onAllNodes(hasText(I18n.t(p.labelKey))).onFirst().performClick()
            onNodeWithText(I18n.t("lock.title")).assertExists()
        }
    }

    @Test
    fun `mit Sperrpasswort fragt das Fenster zuerst danach und weist ein falsches ab`() = runComposeUiTest {
        // After the password is set, reflection sets the state behind the delegated property
        // entsperrt to false; renaming entsperrt or dropping its delegate breaks this lookup.
        AppLock.setzePasswort("richtig-7")
        // Wie bei einem neuen Start: die Sitzung ist noch nicht entsperrt.
        @Suppress("UNCHECKED_CAST")
        (AppLock::class.java.getDeclaredField("entsperrt\$delegate").apply { isAccessible = true }
            .get(AppLock) as MutableState<Boolean>).value = false
        setContent { Fensterinhalt(mutableStateOf(false)) {} }
        onNodeWithText(I18n.t("sec.locked_title")).assertExists()
        // While locked, no navigation is composed at all.
        assertEquals(0, onAllNodes(hasText(I18n.t("nav.settings"))).fetchSemanticsNodes().size)

        // The password input is the only node that accepts text input on the lock screen.
        onNode(hasSetTextAction()).performTextInput("falsch")
        onNodeWithText(I18n.t("sec.unlock")).performClick()
        onNodeWithText(I18n.t("sec.wrong")).assertExists()
        assertFalse(AppLock.entsperrt)

        onNode(hasSetTextAction()).performTextInput("richtig-7")
        onNodeWithText(I18n.t("sec.unlock")).performClick()
        onAllNodes(hasText(I18n.t("nav.settings"))).onFirst().assertExists()
        assertTrue(AppLock.entsperrt)
    }

    @Test
    fun `Schliessen waehrend eines Schreibauftrags fragt erst und meldet das Ende`() = runComposeUiTest {
        val frage = mutableStateOf(false)
        var beendet = false
        // A started job with one page makes the window treat quitting as busy.
        val auftrag = Auftraege.fuer("test-beenden").also { it.starte(listOf("seite")) }
        setContent { Fensterinhalt(frage) { beendet = true } }
        // Setting frage to true raises the quit question, as closing the window would.
        frage.value = true
        onNodeWithText(I18n.t("exit.busy_title")).assertExists()
        // Choosing to wait closes the dialog without calling the quit callback.
        onNodeWithText(I18n.t("exit.busy_wait")).performClick()
        assertEquals(0, onAllNodes(hasText(I18n.t("exit.busy_title"))).fetchSemanticsNodes().size)
        assertFalse(beendet)

        // Ending the job with null turns the pending question into the done dialog, whose confirm
        // button finally calls the callback.
        auftrag.beende(null)
        onNodeWithText(I18n.t("exit.done_title")).assertExists()
        onNodeWithText(I18n.t("exit.done_do")).performClick()
        assertTrue(beendet)
    }
}
