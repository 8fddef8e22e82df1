/*
 * Checks the year export for a vehicle whose GoBD mode is off. The export row asks for
 * confirmation before it exports. The exporter writes a CSV or a PDF, or reports a failure as a
 * message paired with an error flag. The fleet is built from one package with one vehicle, one
 * driver and one trip, and German is switched on before each test so the labels can be matched.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.miritra.bordlog.desktop.TestSupport
import com.miritra.bordlog.desktop.TestSupport.fahrer
import com.miritra.bordlog.desktop.TestSupport.fahrt
import com.miritra.bordlog.desktop.TestSupport.fahrzeug
import com.miritra.bordlog.desktop.TestSupport.paket
import com.miritra.bordlog.desktop.data.Pdf
import java.io.File
import java.nio.file.Files
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ExportTest {
    private val t0 = 1_700_000_000_000L
    /**
     * Setting gobdDisabledAt marks the vehicle as non-GoBD. That is why the export row shows its
     * warning and the file name starts with the NICHT-GoBD_ prefix.
     */
    private val fleet = TestSupport.fleetAus(paket("handyA",
        listOf(fahrzeug("v1", "B-B 2").put("gobdDisabledAt", 5L)), listOf(fahrer("d1", "Anna")),
        listOf(fahrt("t1", "v1", "d1", 10_000, 10_060, t0, "Kundenbesuch"))))
    private val v = fleet.vehicles.single()

    @BeforeTest fun deutsch() = I18n.switch("de")

    @Test fun `a non-GoBD export warns first, then writes the year as CSV or PDF and reports a failure`() = runComposeUiTest {
        setContent { BordLogTheme { ExportZeile(fleet, v, 2023) } }
        onNodeWithText("Exportieren").performClick()
        onNodeWithText("Trotzdem exportieren").assertExists()
        onNodeWithText("Abbrechen").performClick()
        onNodeWithText("Trotzdem exportieren").assertDoesNotExist()
        // The plate's dash and space become underscores in the file name, so B-B 2 turns into
        // B_B_2. The assertion stops after the year, so the rest of the name is not checked.
        assertTrue(Pdf.dateiname(v, "2023").startsWith("NICHT-GoBD_Fahrtenbuch_B_B_2_2023_"))

        val dir = Files.createTempDirectory("export").toFile()
        val csv = File(dir, "fb.csv")
        // exportiere returns the message and an error flag. A successful write gives the saved
        // message with the file path, paired with false.
        assertEquals(I18n.f("exp.gespeichert", csv.path) to false, exportiere(fleet, v, 2023, csv))
        val text = csv.readText()
        // The CSV starts with a byte order mark, uses CRLF line ends and carries the trip's
        // purpose.
        assertTrue(text.startsWith("\uFEFF") && "Kundenbesuch" in text && "\r\n" in text)
        val pdf = File(dir, "fb.pdf")
        assertEquals(false, exportiere(fleet, v, 2023, pdf).second)
        assertEquals("%PDF", pdf.readBytes().copyOf(4).decodeToString())
        // A directory with the target's name makes the write fail, so the result is the failure
        // message paired with true.
        File(dir, "belegt.csv").mkdir()
        assertEquals(I18n.t("exp.fehlgeschlagen") to true, exportiere(fleet, v, 2023, File(dir, "belegt.csv")))
    }

    @Test fun `--pdf-probe writes its sample PDF`() {
        val ziel = File(Files.createTempDirectory("probe").toFile(), "probe.pdf")
        // Given --pdf-probe and a path, main writes a sample PDF there; only the %PDF magic at the
        // start is checked.
        com.miritra.bordlog.desktop.main(arrayOf("--pdf-probe", ziel.path))
        assertEquals("%PDF", ziel.readBytes().copyOf(4).decodeToString())
    }
}
