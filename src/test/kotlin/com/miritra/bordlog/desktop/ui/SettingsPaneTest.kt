/*
 * Exercises the settings pane through Compose UI tests. Each test sets up the shared singletons
 * (Settings, I18n, Gate, AppLock, Units), renders SettingsPane with pane(), and moves through the
 * pane by clicking labels looked up through I18n. It then checks both the text on screen and the
 * fields stored on the singletons. These singletons live for the whole process, so @BeforeTest
 * resets the language, binding, invite seat and gate, and tests that change more restore it in
 * finally blocks.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import com.miritra.bordlog.desktop.APP_VERSION
import com.miritra.bordlog.desktop.TestSupport
import com.miritra.bordlog.desktop.data.Ablage
import com.miritra.bordlog.desktop.data.AppLock
import com.miritra.bordlog.desktop.data.ErrorLog
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Medien
import com.miritra.bordlog.desktop.data.Settings
import com.miritra.bordlog.desktop.data.Units
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class SettingsPaneTest {

    @BeforeTest
    fun sauber() {
        // German must be active first, because every I18n.t lookup resolves a label in the current
        // language and the language test switches to English.
        I18n.switch("de")
        Settings.clearBinding()
        Settings.inviteSeatId = ""
        // Gate.unlocked is recomputed after clearing the binding, so it does not keep a binding
        // left over from an earlier test.
        Gate.refresh()
    }

    /**
     * onSave receives what the pane hands on after a successful connect; onReload does nothing
     * here.
     */
    private fun ComposeUiTest.pane(fleet: Fleet? = null, onSave: (String) -> Unit = {}) =
        setContent { SettingsPane(fleet, false, null, onSave, onReload = {}) }

    private fun ComposeUiTest.knopf(key: String) = onNodeWithText(I18n.t(key)).klick()
    /**
     * Scrolling first lets clicks reach entries placed below the visible area of a scrollable
     * container.
     */
    private fun SemanticsNodeInteraction.klick() = performScrollTo().performClick()
    private fun ComposeUiTest.feld(key: String, text: String) = onNodeWithText(I18n.t(key)).performTextReplacement(text)
    /**
     * The 20-second wait covers results that arrive asynchronously, such as HTTP replies. It fails
     * on zero matches or on more than one.
     */
    private fun ComposeUiTest.warteAuf(text: String) = waitUntilExactlyOneExists(hasText(text), 20_000)

    @Test
    fun connectionIsStoredAndHandedOn() = runComposeUiTest {
        // This stays null until onSave fires, which proves that a connect without a password is
        // not handed on.
        var gesendet: String? = null
        pane(onSave = { gesendet = it })
        knopf("set_menu_profile")
        feld("conn.url", "http://127.0.0.1:8089/dav/files/bordlog/")
        feld("conn.user", "bordlog")
        feld("conn.pass", "")
        knopf("conn.connect")
        onNodeWithText(I18n.t("conn.need_pass")).assertExists()
        assertNull(gesendet)
        feld("conn.pass", "bordlog")
        knopf("conn.connect")
        // onSave receives the user name, not the URL.
        assertEquals("bordlog", gesendet)
        assertEquals("http://127.0.0.1:8089/dav/files/bordlog/", Settings.url)
        assertEquals("bordlog", Settings.user)
        assertEquals("", Settings.password)   // ohne „merken“ nur für die Sitzung
        // Ticking remember and connecting again is what writes the password into
        // Settings.password.
        knopf("conn.remember")
        knopf("conn.connect")
        assertEquals("bordlog", Settings.password)
        // Resets the flag and drops the stored password so later tests start without one.
        Settings.rememberPassword = false; Settings.forgetPassword()
    }

    @Test
    fun inviteCodesAreTakenOverOrRefused() = runComposeUiTest {
        pane()
        knopf("set_menu_profile")
        // Free text that is not an invite JSON must produce the inv.bad message.
        feld("inv.field", "kein Code")
        knopf("inv.btn_apply")
        onNodeWithText(I18n.t("inv.bad")).assertExists()
        // A v3 invite's sid, ct and ek are stored unchanged into the three invite fields, and the
        // success text names seat S9.
        feld("inv.field", """{"bordlog":1,"v":3,"sid":"S9","ct":"Y3Q=","ek":"ZWs="}""")
        knopf("inv.btn_apply")
        onNodeWithText(I18n.f("inv.ok_v3", "S9")).assertExists()
        assertEquals(listOf("S9", "Y3Q=", "ZWs="), listOf(Settings.inviteSeatId, Settings.inviteCt, Settings.inviteEk))
        // A legacy invite has no v field, so url and login are joined: "…/dav/files/" plus
        // "bordlog" gives "…/dav/files/bordlog" without a trailing slash.
        feld("inv.field", """{"bordlog":1,"url":"http://127.0.0.1:8089/dav/files/","login":"bordlog","base":"BordLog"}""")
        knopf("inv.btn_apply")
        onNodeWithText(I18n.t("inv.ok_legacy")).assertExists()
        assertEquals("http://127.0.0.1:8089/dav/files/bordlog", Settings.url)
        assertEquals("bordlog", Settings.user)
        onNodeWithText("http://127.0.0.1:8089/dav/files/bordlog").assertExists()   // Verbindungsfeld folgt
    }

    @Test
    fun registerRefusesActivationAndSignOff() = runComposeUiTest {
        TestSupport.register()
        Settings.inviteSeatId = "S9"; Settings.inviteCt = "Y3Q="; Settings.inviteEk = "ZWs="
        pane()
        knopf("set_menu_profile")
        onNodeWithText(I18n.t("reg.need_invite")).assertExists()
        knopf("reg.btn")
        // The denial reason from the reply is formatted into reg.denied.
        warteAuf(I18n.f("reg.denied", "not_enterprise"))
        // Neither view may treat the PC as unlocked after the refusal.
        assertFalse(Settings.isUnlocked || Gate.unlocked)

        // Hinter dem Gate: der Test bindet den PC selbst; ein Test-Register auf 127.0.0.1 weist
        // den Ausweis dieses Rechners ab, dann bleibt nur das örtliche Abmelden.
        val register = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val b = """{"error":"no_admin_auth"}""".toByteArray()
                // Headers with the body length must go out before the body; use closes the stream
                // so the client sees the response end.
                ex.sendResponseHeaders(403, b.size.toLong()); ex.responseBody.use { it.write(b) }
            }
            start()
        }
        // The previous value is kept so finally can restore or clear it, which stops the test
        // server URL from leaking into other tests.
        val urlVorher = System.getProperty("bordlog.registerUrl")
        System.setProperty("bordlog.registerUrl", "http://127.0.0.1:${register.address.port}")
        try {
            // Setting token and seat directly creates a binding without any registration, so
            // Settings.isUnlocked becomes true.
            Settings.pcToken = "test-token"; Settings.pcSeat = "S9"
            // Refreshing on the UI thread once idle lets the pane recompose in the bound state
            // before the remove button is looked up.
            runOnIdle { Gate.refresh() }
            knopf("reg.remove")
            onNodeWithText(I18n.f("reg.release_ask", Settings.pcKennung, "S9")).assertExists()
            onNodeWithText(I18n.t("reg.release_do")).performClick()
            // The server's error code is passed on verbatim into reg.release_fail.
            warteAuf(I18n.f("reg.release_fail", "no_admin_auth"))
            assertTrue(Settings.isUnlocked)           // abgelehnt: die Bindung bleibt
            // The local release drops the binding without contacting the register.
            knopf("reg.release_local")
            onNodeWithText(I18n.t("reg.release_local_ok")).assertExists()
            assertFalse(Settings.isUnlocked || Gate.unlocked)
        } finally {
            // Argument 0 stops the server without waiting for open exchanges.
            register.stop(0)
            if (urlVorher == null) System.clearProperty("bordlog.registerUrl") else System.setProperty("bordlog.registerUrl", urlVorher)
        }
    }

    @Test
    fun memberWritesAreRefusedWhileLocked() = runComposeUiTest {
        // An empty Fleet makes the drivers view show its empty state. The title match ignores
        // case.
        pane(Fleet())
        knopf("drivers_title")
        onNodeWithText(I18n.t("drivers_empty_title"), ignoreCase = true).assertExists()
        knopf("drivers_fab")
        feld("driver_name", "Anna")
        onNodeWithText(I18n.t("common_save")).performClick()
        // With no binding left by @BeforeTest, saving a driver is refused and the lock dialog
        // appears instead.
        warteAuf(I18n.t("lock.title"))
    }

    @Test
    fun appLockAndImageCache() = runComposeUiTest {
        // Starting with the lock off gives a known state whatever earlier runs left behind.
        AppLock.schalteAus()
        // One file in the media folder makes the cache count at least one, so clearing it can be
        // seen.
        File(Ablage.ordner("media"), "bild.jpg").writeText("x")
        try {
            pane()
            knopf("set_menu_security")
            feld("security_password", "eins")
            feld("security_password_repeat", "eins")
            knopf("sec.enable")
            assertTrue(AppLock.aktiv && AppLock.passt("eins"))
            // A wrong current password must leave the lock active.
            feld("sec.current", "falsch")
            knopf("sec.disable")
            onNodeWithText(I18n.t("sec.wrong")).assertExists()
            assertTrue(AppLock.aktiv)
            feld("sec.current", "eins")
            knopf("sec.disable")
            assertFalse(AppLock.aktiv)

            // The size shown is bytes divided by 1_048_576 with one decimal, so a single byte
            // reads as 0.0 MB, and the second argument is the file count.
            onNodeWithText(I18n.f("sec.cache_text", "%.1f MB".format(Medien.stand().second / 1_048_576.0), Medien.stand().first)).assertExists()
            knopf("sec.cache_leeren")
            onNodeWithText(I18n.t("sec.cache_leer")).assertExists()
            assertEquals(0, Medien.stand().first)
        } finally {
            AppLock.schalteAus()
        }
    }

    @Test
    fun languageAndUnitsAreSwitched() = runComposeUiTest {
        // A metric baseline makes the later switch to the US preset a real change.
        Settings.applyUnitPreset(Units.Preset.METRIC); Units.reload()
        try {
            pane()
            knopf("set_menu_language")
            onNodeWithText("English").klick()
            assertEquals("en", Settings.language)
            knopf("unit_preset_us")
            // The US preset reaches both the live formatter and the stored setting.
            assertEquals(Units.Distance.MI, Units.fmt.distance)
            assertEquals("gal_us", Settings.unitVolume)
            knopf("unit_km")
            // Changing one unit away from a preset turns the label to custom, now in English.
            onNodeWithText("${I18n.t("settings_unit_preset")}: ${I18n.t("settings_unit_preset_custom")}").assertExists()
        } finally {
            I18n.switch("de")
            Settings.applyUnitPreset(Units.Preset.METRIC); Units.reload()
        }
    }

    @Test
    fun unitPresetsAreRecognisedOnlyWhole() {
        for (p in Units.Preset.entries) {
            Settings.applyUnitPreset(p)
            assertEquals(p, Units.Preset.matching(Settings.unitDistance, Settings.unitVolume, Settings.unitEnergy,
                Settings.unitMass, Settings.unitConsumptionFuel, Settings.unitConsumptionEv))
        }
        Settings.unitVolume = "gal_uk"   // Kilometer mit UK-Gallonen ist keine Voreinstellung
        assertNull(Units.Preset.matching(Settings.unitDistance, Settings.unitVolume, Settings.unitEnergy,
            Settings.unitMass, Settings.unitConsumptionFuel, Settings.unitConsumptionEv))
        Settings.applyUnitPreset(Units.Preset.METRIC)
    }

    @Test
    fun infoErrorLogAndImprint() = runComposeUiTest {
        // Clearing first makes the count exactly one.
        ErrorLog.clear()
        ErrorLog.log("Test", "Probe-Eintrag")
        val bericht = File.createTempFile("bericht", ".txt").apply { deleteOnExit() }
        assertTrue(ErrorLog.saveReport(bericht) && "Probe-Eintrag" in bericht.readText())
        // The report must state the count as exactly 1 for the single entry.
        assertTrue("Fehler protokolliert: 1\n" in bericht.readText())
        pane()
        knopf("set_menu_info")
        // The version is part of a longer text, hence the substring match.
        onNodeWithText(APP_VERSION, substring = true).assertExists()
        onNodeWithText(I18n.f("log_count", 1)).assertExists()
        knopf("log_show")
        onNodeWithText("Probe-Eintrag", substring = true).assertExists()
        knopf("log_clear")
        onNodeWithText(I18n.t("log_empty")).assertExists()
        // Back returns from the log view to the menu before the imprint is opened.
        knopf("common_back")
        knopf("set_menu_imprint")
        onNodeWithText("info@anbieter.example").assertExists()
    }
}
