package com.miritra.bordlog.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.miritra.bordlog.desktop.data.ErrorLog
import com.miritra.bordlog.desktop.data.PcSync
import com.miritra.bordlog.desktop.data.PdfProbe
import com.miritra.bordlog.desktop.data.Settings
import com.miritra.bordlog.desktop.data.Wartung
import java.awt.GraphicsEnvironment
import java.io.File
import java.util.prefs.Preferences
import kotlin.system.exitProcess

const val APP_VERSION = "1.01.007"

fun main(args: Array<String>) {
    ErrorLog.installCrashHandler()
    // Drucktest: schreibt nur eine Probe-PDF und beendet sich.
    val probeIdx = args.indexOf("--pdf-probe")
    // The first matching option wins and the others are ignored; with none, the app starts.
    if (probeIdx >= 0) {
        // With no following argument, the probe goes to pdf-probe.pdf in the working directory.
        val ziel = args.getOrNull(probeIdx + 1) ?: "pdf-probe.pdf"
        PdfProbe.schreibe(File(ziel))
        return
    }
    // Erfasser-Nachtrag; mit --probe als Trockenlauf.
    if (args.contains("--erfasser-nachtrag")) {
        val probe = args.contains("--probe")
        wartung("erfasser-nachtrag") { PcSync.erfasserNachtrag(probe) }
        return
    }
    // Gespeicherte Einstellungen zeigen, ohne die App zu starten.
    if (args.contains("--prefs-zeigen")) {
        val s = Settings
        val node = Preferences.userRoot()
            .node("com/miritra/bordlog/desktop")
        println("Knoten          : ${node.absolutePath()}")
        println("Schluessel drin : ${node.keys().sorted().joinToString(", ")}")
        println("url             : '${s.url}'")
        println("user            : '${s.user}'")
        println("base            : '${s.base}'")
        // Password and token are shown only by length, so their values never appear in the output.
        println("password        : ${s.password.length} Zeichen")
        println("rememberPassword: ${s.rememberPassword}")
        println("pcKennung       : ${s.pcKennung}")
        println("pcSeat          : '${s.pcSeat}'")
        println("pcToken         : ${s.pcToken.length} Zeichen")
        println("pcRevoked       : ${s.pcRevoked}")
        println("inviteSeatId    : '${s.inviteSeatId}'")
        println("isUnlocked      : ${s.isUnlocked}")
        println("isConfigured    : ${s.isConfigured}")
        return
    }
    // bookedAt aufraeumen; mit --probe als Trockenlauf.
    if (args.contains("--bookedat-aufraeumen")) {
        val probe = args.contains("--probe")
        wartung("bookedat-aufraeumen") { PcSync.bookedAtAufraeumen(probe) }
        return
    }
    // Korrektur-Pakete erneut senden; mit --probe als Trockenlauf.
    if (args.contains("--korrektur-nachsenden")) {
        val probe = args.contains("--probe")
        wartung("korrektur-nachsenden") { PcSync.korrekturNachsenden(probe) }
        return
    }
    if (args.contains("--sitze-pruefen")) {
        wartung("sitze-pruefen") { sitzePruefen() }
        return
    }
    if (args.contains("--stand-pruefen")) {
        wartung("stand-pruefen") { standPruefen() }
        return
    }
    // Luecken-Pruefung; das naechste Argument ist der Suchbegriff, sofern es keine Option ist.
    if (args.contains("--luecken-pruefen")) {
        val idx = args.indexOf("--luecken-pruefen")
        // A missing argument, or one starting with "--", gives null.
        val pfad = args.getOrNull(idx + 1)?.takeIf { !it.startsWith("--") }
        wartung("luecken-pruefen") { Wartung.lueckenPruefen(pfad) }
        return
    }
    app()
}

/** Fuehrt einen Wartungslauf aus und gibt seinen Bericht aus. Meldet der Bericht am
 *  Zeilenanfang "ABBRUCH" oder scheitert der Lauf, endet der Prozess mit Code 1; ein
 *  Fehler wird vorher ins Fehlerprotokoll geschrieben. */
private fun wartung(name: String, block: () -> String) {
    val fehler = runCatching {
        val bericht = block()
        println(bericht)
        // Only "ABBRUCH" at the start of the report or of a line, after optional whitespace, ends
        // the process; the word in mid-line does not.
        if (bericht.contains(Regex("(^|\\n)\\s*ABBRUCH"))) {
            exitProcess(1)
        }
    }.exceptionOrNull()
    if (fehler != null) {
        ErrorLog.log("Wartung/$name", fehler)
        // An exception without a message is shown by its toString().
        val wort = fehler.message ?: fehler.toString()
        println("ABBRUCH ($name): $wort")
        println("Das Paket wurde NICHT veraendert. Einzelheiten im " +
            "Fehlerprotokoll (Einstellungen -> Info).")
        exitProcess(1)
    }
}

private fun app() = application {
    // Das Fenster startet mit gemerkter Groesse und Position.
    val gemerkteGroesse = gemerkteGroesse()
    val gemerktePos = gemerktePosition()
    val fensterZustand = rememberWindowState(size = gemerkteGroesse, position = gemerktePos)
    Window(
        onCloseRequest = {
            speichereFenster(fensterZustand)
            // Im Testbetrieb Fenstermodus zuruecksetzen und Lupe aus.
            if (System.getenv("BORDLOG_TEST") != null) {
                Settings.testWindow = true
                Settings.magnifierOn = false
            }
            exitApplication()
        },
        title = "Bordlog",
        state = fensterZustand,
        undecorated = ZierJewelRuecktor1009,
    ) {
        MinBreiteProNah.gesetzt = "nah"
        JochUnlesbar1008.gesetzt = true
        ArbeitsrahmenWaage1010.gesetzt = true
        // The minimum size is set only when the remembered width is below 850 dp.
        if (gemerkteGroesse.width < 850.dp) {
            window.minimumSize = java.awt.Dimension(
                mindestbreite_dp(),
                MINDESTHOEHE_DP,
            )
        }
    }
}

internal fun gemerkteGroesse(): DpSize {
    val w = Settings.windowW
    val h = Settings.windowH
    // If either stored dimension is out of range, both fall back to 1280 x 860.
    return if (w in 700..10000 && h in 500..10000) DpSize(w.dp, h.dp)
    else DpSize(1280.dp, 860.dp)
}

/**
 * Position: im maximierten Zustand die dort gemerkte, sonst die normale Position.
 * Int.MIN_VALUE heisst "ungemerkt". Liegt die Position auf keinem Bildschirm,
 * entscheidet das System.
 */
internal fun gemerktePosition(): WindowPosition {
    // The maximized position is used only when both of its coordinates were remembered; otherwise
    // the normal position applies.
    val (px, py) = if (Settings.windowMax && Settings.windowMaxX != Int.MIN_VALUE && Settings.windowMaxY != Int.MIN_VALUE) {
        Settings.windowMaxX to Settings.windowMaxY
    } else {
        Settings.windowX to Settings.windowY
    }
    if (px == Int.MIN_VALUE || py == Int.MIN_VALUE) return WindowPosition.PlatformDefault
    // If the screen query fails, the position counts as not visible and the system places the
    // window.
    val sichtbar = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.any { dev ->
            val b = dev.defaultConfiguration.bounds
            // The top-left corner may lie up to 100 px left of or 20 px above a screen, and must
            // stay 100 px inside its right and bottom edges. With a screen at x=0 and width 1920,
            // px from -100 to 1820 counts as visible.
            px >= b.x - 100 && px <= b.x + b.width - 100 && py >= b.y - 20 && py <= b.y + b.height - 100
        }
    }.getOrDefault(false)
    return if (sichtbar) WindowPosition(px.dp, py.dp) else WindowPosition.PlatformDefault
}

internal fun speichereFenster(state: WindowState) {
    runCatching {
        // Fullscreen stores false here, so the next start restores the normal position.
        Settings.windowMax = state.placement == WindowPlacement.Maximized
        // A non-absolute position leaves the stored coordinates unchanged.
        val pos = state.position as? WindowPosition.Absolute
        when (state.placement) {
            // Groesse und Position nur im Fenster-Zustand merken; maximiert nur die Position.
            WindowPlacement.Floating -> {
                if (pos != null) {
                    Settings.windowX = pos.x.value.toInt()
                    Settings.windowY = pos.y.value.toInt()
                }
                Settings.windowW = state.size.width.value.toInt()
                Settings.windowH = state.size.height.value.toInt()
            }
            WindowPlacement.Maximized -> if (pos != null) {
                Settings.windowMaxX = pos.x.value.toInt()
                Settings.windowMaxY = pos.y.value.toInt()
            }
            else -> Unit // Vollbild: nichts merken
        }
    }.onFailure { ErrorLog.log("Fenster", it) }
}
