/*
 * Drives the members page of the settings pane against the server. It covers search, creating a
 * driver with a login, the refused save that would remove the last admin, the invitation code for
 * a driver who already has a seat, and removal by archiving. Writes run through the kader job
 * queue, and each step waits for it before reading back with laden. The pane's reload loads the
 * fleet again. The end calls Kader directly to check that the driver whose login is this PC's own
 * cannot be archived.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import com.miritra.bordlog.desktop.TestSupport
import com.miritra.bordlog.desktop.TestSupport.laden
import com.miritra.bordlog.desktop.TestSupport.fahrer
import com.miritra.bordlog.desktop.TestSupport.paket
import com.miritra.bordlog.desktop.data.Kader
import com.miritra.bordlog.desktop.data.Settings
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** Mitglieder-Seite gegen den WebDAV-Testserver, hinter dem Lizenz-Gate (gebundener PC in den Test-Prefs). */
@OptIn(ExperimentalTestApi::class)
class SettingsMitgliederTest {
    @BeforeTest fun vorher() {
        I18n.switch("de")
        TestSupport.syncBereit()
        Auftraege.fuer("kader").leere()
        // Anna is the only admin; Bert already has seat S5 and a login.
        TestSupport.legePaket("handyA", paket("handyA", drivers = listOf(
            fahrer("d1", "Anna", admin = true),
            fahrer("d2", "Bert").put("seatId", "S5").put("webdavLogin", "http://127.0.0.1:8089/dav/files/bert"))))
    }

    @AfterTest fun nachher() = TestSupport.ungebunden()


    @Test fun `members are searched, created, invited and removed`() = runComposeUiTest {
        var fleet by mutableStateOf(laden())
        setContent { SettingsPane(fleet, false, null, onSave = {}, onReload = { fleet = laden() }) }
        val auftrag = Auftraege.fuer("kader")
        // Waits up to 20 s for the kader queue to stop running.
        fun fertig() = waitUntil(timeoutMillis = 20_000) { !auftrag.laeuft }

        onNodeWithText(I18n.t("drivers_title")).performClick()
        // Die Sitze lehnt der Register-Stand-in ab.
        waitUntilExactlyOneExists(hasText(I18n.t("kader.sitze_unbekannt")), 20_000)
        // The query ber matches only Bert, so Anna is hidden; clearing the query restores the
        // list.
        onNodeWithText(I18n.t("kader.suche")).performTextReplacement("ber")
        onNodeWithText("Anna").assertDoesNotExist()
        onNodeWithText(I18n.t("kader.suche")).performTextReplacement("")

        onNodeWithText(I18n.t("drivers_fab")).performClick()
        onNodeWithText(I18n.t("driver_name")).performTextReplacement("Cora")
        onNodeWithText(I18n.t("driver_webdav_user")).performTextReplacement("cora")
        // The preview builds the login from the server address and the user name.
        onNodeWithText(I18n.f("driver_webdav_full_address", "http://127.0.0.1:8089/dav/files/cora")).assertExists()
        onNodeWithText(I18n.t("common_save")).performClick()
        fertig()
        val cora = laden().drivers.first { it.name == "Cora" }
        assertEquals("http://127.0.0.1:8089/dav/files/cora", cora.webdavLogin)

        // Anna is the last admin: the refused save stays in her editor, not in the next one.
        onNodeWithText("Anna").performClick()
        // Toggling Anna's admin setting off would leave no admin, so the save is refused and the
        // error stays in her open editor.
        onNodeWithText(I18n.t("admin_title")).performClick()
        onNodeWithText(I18n.t("common_save")).performClick()
        fertig()
        onNodeWithText(I18n.t("driver_remove_last_admin")).assertExists()
        onNodeWithText(I18n.t("common_cancel")).performClick()
        onNodeWithText("Cora").performClick()
        // Cora's editor, opened after cancelling, must not carry Anna's error.
        onNodeWithText(I18n.t("driver_remove_last_admin")).assertDoesNotExist()
        onNodeWithText(I18n.t("common_cancel")).performClick()

        // Bert hat schon einen Sitz: der Einladungs-QR kommt ohne neue Reservierung.
        onNodeWithText("Bert").performClick()
        // Bert already holds S5, so the QR dialog opens with a code to copy.
        onNodeWithText(I18n.t("driver_invite_qr")).performClick()
        waitUntilExactlyOneExists(hasText(I18n.f("driver_invite_qr_title", "Bert")), 20_000)
        onNodeWithText(I18n.t("kader.code_kopieren")).assertExists()
        // The last Zurück node is the dialog's button; the page has its own button underneath.
        onAllNodesWithText(I18n.t("common_back")).onLast().performClick()   // der Dialog liegt über der Seite

        // Entfernen archiviert (Reihenfolge nach Namen: Anna, Bert, Cora).
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithContentDescription(I18n.t("driver_remove_confirm")).fetchSemanticsNodes().size == 3 }
        // Index 2 is Cora's remove button.
        onAllNodesWithContentDescription(I18n.t("driver_remove_confirm"))[2].performClick()
        onNodeWithText(I18n.f("driver_remove_title", "Cora")).assertExists()
        onNodeWithText(I18n.t("driver_remove_confirm")).performClick()
        fertig()
        assertNotNull(laden().drivers.first { it.uuid == cora.uuid }.archivedAt)

        // The own login is the server address plus the user, also with the server root as address.
        Settings.url = "http://127.0.0.1:8089/dav/files"
        Settings.base = "bordlog/${Settings.base}"
        // Saves the driver Eigen with this PC's own URL and user as login; null means the save
        // succeeded.
        assertNull(Kader.speichere(null, "Eigen", "", "", Settings.url, Settings.user, false))
        val eigen = laden().drivers.first { it.name == "Eigen" }
        // Archiving the driver that carries this PC's own login is refused with
        // driver_remove_self.
        assertEquals(Kader.Fehler("driver_remove_self"), Kader.archiviere(eigen.uuid))
    }
}
