/*
 * Checks how the window's size and position survive a restart through Settings. speichereFenster
 * writes a WindowState, and gemerkteGroesse and gemerktePosition read it back. A size is used only
 * within fixed bounds, and a maximised position is kept apart from the floating one. A position is
 * used only if it lies on an attached screen. The tests leave Settings changed, so each test sets
 * every value it reads.
 */
package com.miritra.bordlog.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.miritra.bordlog.desktop.data.Settings
import java.awt.GraphicsEnvironment
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Gemerkte Fenstergroesse und -position ueber einen Neustart. */
class MainFensterGeometrieTest {

    /**
     * Writes the raw values and reads them straight back, so each assertion checks only the range
     * rule of gemerkteGroesse.
     */
    private fun groesse(w: Int, h: Int): DpSize {
        Settings.windowW = w; Settings.windowH = h
        return gemerkteGroesse()
    }

    @Test
    fun `die gemerkte Groesse gilt von 700 x 500 bis 10000, sonst 1280 x 860`() {
        val standard = DpSize(1280.dp, 860.dp)
        assertEquals(DpSize(700.dp, 500.dp), groesse(700, 500))
        assertEquals(DpSize(10000.dp, 10000.dp), groesse(10000, 10000))
        // One axis just outside its limit is enough for the default, for example 699 x 900 or 900
        // x 499.
        assertEquals(standard, groesse(699, 900))
        assertEquals(standard, groesse(900, 499))
        assertEquals(standard, groesse(10001, 900))
        assertEquals(standard, groesse(0, 0))
    }

    @Test
    fun `Fenster merkt Groesse und Position, maximiert nur die Position, Vollbild nichts`() {
        speichereFenster(WindowState(WindowPlacement.Floating, false, WindowPosition(40.dp, 30.dp), DpSize(900.dp, 700.dp)))
        assertEquals(DpSize(900.dp, 700.dp), gemerkteGroesse())
        assertEquals(40 to 30, Settings.windowX to Settings.windowY)

        // Maximised, only windowMaxX/Y and windowMax change, so the floating size 900 x 700 and
        // position 40, 30 stay as stored.
        speichereFenster(WindowState(WindowPlacement.Maximized, false, WindowPosition(5.dp, 6.dp), DpSize(1900.dp, 1000.dp)))
        assertEquals(DpSize(900.dp, 700.dp), gemerkteGroesse())
        assertEquals(40 to 30, Settings.windowX to Settings.windowY)
        assertEquals(5 to 6, Settings.windowMaxX to Settings.windowMaxY)
        assertTrue(Settings.windowMax)

        // Full screen stores no size or position and clears windowMax, while the maximised
        // position 5, 6 is kept.
        speichereFenster(WindowState(WindowPlacement.Fullscreen, false, WindowPosition(1.dp, 2.dp), DpSize(800.dp, 600.dp)))
        assertEquals(DpSize(900.dp, 700.dp), gemerkteGroesse())
        assertEquals(5 to 6, Settings.windowMaxX to Settings.windowMaxY)
        assertEquals(false, Settings.windowMax)
    }

    @Test
    fun `eine Position gilt nur gemerkt und auf einem Bildschirm, maximiert die dort gemerkte`() {
        Settings.windowMax = false
        // An axis at Int.MIN_VALUE counts as not stored and gives PlatformDefault.
        Settings.windowX = Int.MIN_VALUE; Settings.windowY = 10
        assertEquals(WindowPosition.PlatformDefault, gemerktePosition())
        // A position far outside every screen is rejected the same way.
        Settings.windowX = 1_000_000; Settings.windowY = 10
        assertEquals(WindowPosition.PlatformDefault, gemerktePosition())
        if (GraphicsEnvironment.isHeadless()) {
            // Ohne Bildschirm zaehlt keine Position als sichtbar: das System setzt das Fenster.
            Settings.windowX = 0; Settings.windowY = 0
            assertEquals(WindowPosition.PlatformDefault, gemerktePosition())
            return
        }
        // Positions are taken from the first screen's bounds, so they are visible whatever the
        // screen layout, including a non-zero origin.
        val b = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.first().defaultConfiguration.bounds
        Settings.windowX = b.x + 10; Settings.windowY = b.y + 10
        assertEquals(WindowPosition((b.x + 10).dp, (b.y + 10).dp), gemerktePosition())
        Settings.windowMax = true; Settings.windowMaxX = b.x + 20; Settings.windowMaxY = b.y + 20
        assertEquals(WindowPosition((b.x + 20).dp, (b.y + 20).dp), gemerktePosition())
        // With the maximised Y unset, the maximised position is dropped and the floating one at
        // offset 10 is used.
        Settings.windowMaxY = Int.MIN_VALUE
        assertEquals(WindowPosition((b.x + 10).dp, (b.y + 10).dp), gemerktePosition())
        // Reset so later tests in the same JVM do not read a maximised window.
        Settings.windowMax = false
    }
}
