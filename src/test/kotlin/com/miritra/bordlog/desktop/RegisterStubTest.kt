/*
 * Calls Register directly, and runs the app window, against the local register process that
 * TestSupport.register starts, which refuses every request. Each test starts unbound, with an
 * empty error log and the app lock off, and the binding is cleared afterwards. The first test
 * checks that refusals come back as Fehler marked as coming from the register and that nothing
 * unlocks. The second checks that start renewal and heartbeat record the refusal without a revoke
 * mark and without dropping the token.
 */
package com.miritra.bordlog.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import com.miritra.bordlog.desktop.data.AppLock
import com.miritra.bordlog.desktop.data.ErrorLog
import com.miritra.bordlog.desktop.data.Register
import com.miritra.bordlog.desktop.data.Settings
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/**
 * Das Register gegen den Stand-in (stubs/register/server.py, 127.0.0.1:8090 ueber
 * bordlog.registerUrl): jede Anfrage wird abgelehnt, nichts bindet den PC.
 */
@OptIn(ExperimentalTestApi::class)
class RegisterStubTest {

    @BeforeTest
    fun frisch() {
        TestSupport.register(); TestSupport.ungebunden(); Settings.url = ""; Settings.user = ""
        AppLock.schalteAus(); ErrorLog.clear()
    }

    @AfterTest
    fun aufraeumen() = TestSupport.ungebunden()

    @Test
    fun `Register meldet die Ablehnung des Stand-ins als Fehler vom Register`() {
        // A refusal must come back as Fehler with vomRegister set and a 4xx or 5xx code;
        // vomRegister false means no register answer came back at all.
        val r = Register.renewPc("S1", Settings.pcKennung, "tok")
        assertIs<Register.Ergebnis.Fehler>(r)
        assertTrue(r.vomRegister, "Register-Stand-in antwortet nicht? -> $r")
        assertTrue(r.http in 400..599)
        val einloesen = Register.redeemPc("S1", Settings.pcKennung, "ct", "ek")
        assertIs<Register.Ergebnis.Fehler>(einloesen)
        assertTrue(einloesen.vomRegister)
        assertIs<Register.Ergebnis.Fehler>(Register.seats())
        // The health check is unhealthy as well, consistent with the window runs below logging no
        // revoke mark and keeping the token.
        assertFalse(Register.registerGesund())
        assertFalse(Settings.isUnlocked)
    }

    /** Im Test gebundener PC (nur in den Test-Preferences), noch nie erneuert. */
    private fun gebunden(abmeldung: Boolean) {
        // Unbinding first clears flags left by the previous run before the seat and the sign-off
        // flag are set.
        TestSupport.ungebunden()
        Settings.pcSeat = "S1"; Settings.pcAbmeldungLaeuft = abmeldung
        TestSupport.gebundenerPc()
    }

    private fun appBis(bedingung: () -> Boolean) = runComposeUiTest {
        // Composing the window is what starts renewal and heartbeat; waitUntil fails after 20
        // seconds if the condition never holds.
        setContent { Fensterinhalt(mutableStateOf(false)) {} }
        waitUntil(timeoutMillis = 20_000) { bedingung() }
    }

    @Test
    fun `Start-Erneuerung und Herzschlag fragen das Register und binden nach seiner Ablehnung nichts`() {
        gebunden(abmeldung = true)
        appBis { ErrorLog.tail().contains("Kein Sperrvermerk") }
        // The open sign-off flag is cleared despite the refusal, unlike the HTTP 500 case in
        // MainErneuerungTest, which keeps it.
        assertFalse(Settings.pcAbmeldungLaeuft)
        assertEquals("test-token", Settings.pcToken)
        assertFalse(Settings.pcRevoked)

        // Cleared so that the wait below cannot match the log line from the first run.
        ErrorLog.clear()
        gebunden(abmeldung = false)
        appBis { ErrorLog.tail().contains("Kein Sperrvermerk") }
        // pcLastRenew is stamped even though the heartbeat was refused.
        assertTrue(Settings.pcLastRenew > 0L)
        assertEquals("test-token", Settings.pcToken)
        assertFalse(Settings.pcRevoked)
        assertFalse(Settings.lizenzAbgelaufen)
    }
}
