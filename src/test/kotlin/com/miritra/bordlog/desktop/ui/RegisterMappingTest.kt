/*
 * Checks how freischaltFehler turns register refusals into user messages, including a seat held by
 * this PC itself. The second test starts a local HTTP server that answers every request with a new
 * token and a lease. It points the bordlog.registerUrl property at that server, then restores the
 * property and clears the binding in finally blocks.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Register
import com.miritra.bordlog.desktop.data.Settings
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RegisterMappingTest {
    /**
     * Builds a refusal with status 403. belegtVon names the seat's holder and fenster a window;
     * both are absent by default.
     */
    private fun fehler(code: String = "slot_taken", vomRegister: Boolean = true, belegtVon: String? = null, fenster: Int? = null) =
        Register.Ergebnis.Fehler(code, 403, false, vomRegister, belegtVon, fenster)

    @BeforeTest
    fun deutsch() { I18n.switch("de"); Settings.clearBinding() }

    @Test
    fun refusalsMapToTheirMessages() {
        // With both a holder and a window set, the window message wins.
        assertEquals(I18n.t("reg.window"), freischaltFehler(fehler(belegtVon = "QQQQ", fenster = 60)))
        assertEquals(I18n.f("reg.slot", "QQQQ"), freischaltFehler(fehler(belegtVon = "QQQQ")))
        // Codes that do not come from the register get their own messages. Other register codes
        // are shown inside the reg.denied text.
        assertEquals(I18n.t("reg.envelope"), freischaltFehler(fehler("bad_envelope_local", vomRegister = false)))
        assertEquals(I18n.f("reg.denied", "not_enterprise"), freischaltFehler(fehler("not_enterprise")))
        assertEquals(I18n.t("reg.offline"), freischaltFehler(fehler("netz", vomRegister = false)))
    }

    @Test
    fun seatHeldByThisPcIsRenewedOrExplained() {
        // Passing the first four characters of this PC's id as the holder marks the seat as held
        // by this PC.
        val eigene = Settings.pcKennung.take(4)
        assertEquals(I18n.t("reg.same_pc_stuck"), freischaltFehler(fehler(belegtVon = eigene)))
        // Hinter dem Gate: ein gesperrter PC mit Token; die Erneuerung lehnt der Stand-in ab.
        Settings.pcToken = "test-token"; Settings.pcRevoked = true
        try {
            assertEquals(I18n.t("reg.same_pc_retry"), freischaltFehler(fehler(belegtVon = eigene)))
            // Ein Test-Register auf 127.0.0.1 erneuert: die Leihe gilt, der Sperrvermerk fällt.
            val register = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { ex ->
                    val b = """{"token":"neu","lease_until":4102444800000}""".toByteArray()
                    ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
                }
                start()
            }
            val urlVorher = System.getProperty("bordlog.registerUrl")
            System.setProperty("bordlog.registerUrl", "http://127.0.0.1:${register.address.port}")
            try {
                // The renewal succeeds, so the token becomes neu and the PC counts as unlocked
                // again.
                assertEquals(I18n.t("reg.same_pc"), freischaltFehler(fehler(belegtVon = eigene)))
                assertEquals("neu", Settings.pcToken)
                assertTrue(Settings.isUnlocked)
            } finally {
                register.stop(0)
                if (urlVorher == null) System.clearProperty("bordlog.registerUrl") else System.setProperty("bordlog.registerUrl", urlVorher)
            }
        } finally {
            Settings.clearBinding()
        }
    }
}
