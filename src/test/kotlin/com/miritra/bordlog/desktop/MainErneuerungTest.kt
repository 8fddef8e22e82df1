/*
 * Drives the app window against an in-process HTTP server and checks which Settings flags the
 * start renewal and the heartbeat leave behind. The server answers /v1/health as healthy or not,
 * and answers every other path with a configurable status and error code. Each scenario goes
 * through lauf. It sets the server's reply, resets binding and error log, binds the PC in the test
 * prefs and renders Fensterinhalt until a condition on Settings or the error log holds. The fields
 * antwort and gesund are shared with the server handler, so they are set before the window is
 * composed.
 */
package com.miritra.bordlog.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import com.miritra.bordlog.desktop.data.AppLock
import com.miritra.bordlog.desktop.data.ErrorLog
import com.miritra.bordlog.desktop.data.Settings
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Reihenfolge der Zweige bei der Start-Erneuerung (offene Abmeldung) und beim Herzschlag.
 * Ein Test-Register auf 127.0.0.1 (ueber die Einstellung bordlog.registerUrl) antwortet mit dem
 * jeweils eingestellten Fehler; /v1/health nach Wahl gesund oder nicht.
 */
@OptIn(ExperimentalTestApi::class)
class MainErneuerungTest {
    /**
     * Status and error code returned for every path except the health check; lauf overwrites it
     * for each scenario.
     */
    private var antwort = 403 to "not_admin"
    private var gesund = true
    /**
     * Port 0 lets the system pick a free port, which testRegister reads back through
     * server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val (code, body) = if (ex.requestURI.path.endsWith("/v1/health")) {
                if (gesund) 200 to """{"status":"ok"}""" else 503 to "{}"
            } else antwort.first to """{"error":"${antwort.second}"}"""
            // sendResponseHeaders needs the body length in bytes, so the body is encoded first and
            // its byte array's size is sent.
            val b = body.toByteArray()
            ex.sendResponseHeaders(code, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        start()
    }
    /**
     * Read once when the class is created so that aufraeumen can restore the property, or clear it
     * if it was unset.
     */
    private val urlVorher = System.getProperty("bordlog.registerUrl")

    @BeforeTest
    fun testRegister() {
        System.setProperty("bordlog.registerUrl", "http://127.0.0.1:${server.address.port}")
        AppLock.schalteAus(); Settings.url = ""; Settings.user = ""
    }

    @AfterTest
    fun aufraeumen() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0)
        if (urlVorher == null) System.clearProperty("bordlog.registerUrl")
        else System.setProperty("bordlog.registerUrl", urlVorher)
        TestSupport.ungebunden()
    }

    /** Startet die App mit einem im Test gebundenen PC, bis [fertig] gilt. */
    private fun lauf(http: Int, code: String, health: Boolean, abmeldung: Boolean, fertig: () -> Boolean) {
        // Set before the window is composed so the first register request already sees this
        // scenario's reply.
        antwort = http to code; gesund = health
        // Clearing binding and log removes the previous scenario's token, flags and log lines,
        // which the fertig conditions would otherwise match at once.
        TestSupport.ungebunden(); ErrorLog.clear()
        Settings.pcSeat = "S1"; Settings.pcAbmeldungLaeuft = abmeldung
        TestSupport.gebundenerPc()
        runComposeUiTest {
            setContent { Fensterinhalt(mutableStateOf(false)) {} }
            // If fertig never holds within 20 seconds, waitUntil fails the test.
            waitUntil(timeoutMillis = 20_000) { fertig() }
        }
    }

    @Test
    fun `Start-Erneuerung - Bindung weg vor Ablauf vor sonstigem fachlichen Fehler, nicht fachlich laesst den Merker`() {
        // Bindung weg, Register gesund: Bindung aufgeloest.
        lauf(404, "not_bound", health = true, abmeldung = true) { Settings.pcToken.isEmpty() }
        assertFalse(Settings.pcRevoked)
        // Bindung weg, Register nicht auskunftsfaehig: nichts aufgeloest, Merker bleibt.
        lauf(404, "not_bound", health = false, abmeldung = true) { ErrorLog.tail().contains("NICHT abgebaut") }
        // The token set by gebundenerPc is still there, so nothing was torn down while the
        // register could not answer.
        assertEquals("test-token", Settings.pcToken)
        assertTrue(Settings.pcAbmeldungLaeuft)
        // Ablauf: gemerkt, kein Sperrvermerk.
        lauf(410, "seat_expired", health = true, abmeldung = true) { !Settings.pcAbmeldungLaeuft }
        assertTrue(Settings.lizenzAbgelaufen)
        assertFalse(Settings.pcRevoked)
        // Sonstiger fachlicher Fehler bei gesundem Register: Sperrvermerk.
        lauf(403, "not_admin", health = true, abmeldung = true) { Settings.pcRevoked }
        assertEquals("not_admin", Settings.pcRevokedCode)
        assertFalse(Settings.pcAbmeldungLaeuft)
        // Nicht fachlich (HTTP 500): Merker bleibt fuer den naechsten Start.
        lauf(500, "not_bound", health = true, abmeldung = true) { ErrorLog.tail().contains("Abmeldung offen") }
        assertTrue(Settings.pcAbmeldungLaeuft)
        assertEquals("test-token", Settings.pcToken)
        assertFalse(Settings.pcRevoked)
    }

    @Test
    fun `Herzschlag - Ablauf vor Sperrvermerk, Sperrvermerk bei gesundem Register`() {
        // A 410 with account_expired counts as expiry, not as a revoke, and the heartbeat still
        // stamps pcLastRenew.
        lauf(410, "account_expired", health = true, abmeldung = false) { Settings.lizenzAbgelaufen }
        assertFalse(Settings.pcRevoked)
        assertTrue(Settings.pcLastRenew > 0L)
        lauf(403, "not_admin", health = true, abmeldung = false) { Settings.pcRevoked }
        // The revoke mark keeps the token, unlike a vanished binding, which empties it.
        assertEquals("test-token", Settings.pcToken)
    }
}
