package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Register
import com.miritra.bordlog.desktop.data.Settings
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

class RegisterMappingTest {
    private fun fehler(code: String = "slot_taken", vomRegister: Boolean = true, belegtVon: String? = null, fenster: Int? = null) =
        Register.Ergebnis.Fehler(code, 403, false, vomRegister, belegtVon, fenster)

    @BeforeTest
    fun deutsch() { I18n.switch_("de"); Settings.clearBinding() }

    @Test
    fun refusalsMapToTheirMessages() {
        assertEquals(I18n.t("reg.window"), freischaltFehler(fehler(belegtVon = "QQQQ", fenster = 60)))
        assertEquals(I18n.f("reg.slot", "QQQQ"), freischaltFehler(fehler(belegtVon = "QQQQ")))
        assertEquals(I18n.t("reg.envelope"), freischaltFehler(fehler("bad_envelope_local", vomRegister = false)))
        assertEquals(I18n.f("reg.denied", "not_enterprise"), freischaltFehler(fehler("not_enterprise")))
        assertEquals(I18n.t("reg.offline"), freischaltFehler(fehler("netz", vomRegister = false)))
    }

    @Test
    fun seatHeldByThisPcIsRenewedOrExplained() {
        val eigene = Settings.pcKennung.take(4)
        assertEquals(I18n.t("reg.same_pc_stuck"), freischaltFehler(fehler(belegtVon = eigene)))
        // Hinter dem Gate: ein gebundener PC; die Erneuerung lehnt der Stand-in ab.
        Settings.pcToken = "test-token"
        try {
            assertEquals(I18n.t("reg.same_pc_retry"), freischaltFehler(fehler(belegtVon = eigene)))
        } finally {
            Settings.clearBinding()
        }
    }
}
