/*
 * Runs main with --prefs-zeigen while System.out is redirected into a buffer. It then checks that
 * settings are printed as padded name-value lines, with the password and token shown only as their
 * lengths. The finally block restores System.out and clears credentials and binding even if main
 * throws, so no later test sees them.
 */
package com.miritra.bordlog.desktop

import com.miritra.bordlog.desktop.data.Settings
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFalse

class PrefsZeigenTest {

    @Test
    fun `--prefs-zeigen zeigt die Einstellungen, Passwort und Token nur als Laenge`() {
        Settings.url = "https://dav.example/remote.php/dav/files/anna/"; Settings.user = "anna"
        Settings.password = "geheim-12"; TestSupport.gebundenerPc()
        val token = Settings.pcToken
        val puffer = ByteArrayOutputStream()
        val vorher = System.out
        // Autoflush with UTF-8 makes every printed line reach the buffer, which is decoded with
        // the same charset below.
        System.setOut(PrintStream(puffer, true, "UTF-8"))
        try {
            main(arrayOf("--prefs-zeigen"))
        } finally {
            System.setOut(vorher)
            Settings.forgetPassword(); Settings.url = ""; Settings.user = ""
            TestSupport.ungebunden()
        }
        val text = puffer.toString("UTF-8")
        assertContains(text, "url             : 'https://dav.example/remote.php/dav/files/anna/'")
        assertContains(text, "user            : 'anna'")
        // 9 is the length of the password set above.
        assertContains(text, "password        : 9 Zeichen")
        assertContains(text, "pcToken         : ${token.length} Zeichen")
        assertContains(text, "pcKennung       : PC")
        // The secret values themselves must not appear anywhere in the output.
        assertFalse("geheim-12" in text || token in text)
    }
}
