/*
 * Starts the desktop program: main either runs one command-line maintenance or diagnostic mode and
 * exits, or opens the Compose window. The window restores its size and position from Settings and
 * stores them again on exit. Closing is held back by a question while a write job runs, and the
 * content shows either the app or a password lock depending on AppLock. App keeps its UI state in
 * MutableState objects that appLoad fills from a background WebDAV load; only one load runs at a
 * time, and further requests collapse into a single pending slot. Three long-running effects
 * settle an open sign-off at start, reload every minute and renew the PC binding at most once a
 * day.
 */
package com.miritra.bordlog.desktop

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SyncProblem
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.miritra.bordlog.desktop.data.AppLock
import com.miritra.bordlog.desktop.data.ErrorLog
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.PcSync
import com.miritra.bordlog.desktop.data.PdfProbe
import com.miritra.bordlog.desktop.data.Register
import com.miritra.bordlog.desktop.data.Settings
import com.miritra.bordlog.desktop.data.Wartung
import com.miritra.bordlog.desktop.data.WebDavSource
import com.miritra.bordlog.desktop.ui.Accent
import com.miritra.bordlog.desktop.ui.AnalysisPane
import com.miritra.bordlog.desktop.ui.ArchivePane
import com.miritra.bordlog.desktop.ui.Auftraege
import com.miritra.bordlog.desktop.ui.BgElev
import com.miritra.bordlog.desktop.ui.BordLogTheme
import com.miritra.bordlog.desktop.ui.ChecksPane
import com.miritra.bordlog.desktop.ui.FgMuted
import com.miritra.bordlog.desktop.ui.FgSecondary
import com.miritra.bordlog.desktop.ui.FleetPane
import com.miritra.bordlog.desktop.ui.Gate
import com.miritra.bordlog.desktop.ui.I18n
import com.miritra.bordlog.desktop.ui.LogbookPane
import com.miritra.bordlog.desktop.ui.OverviewPane
import com.miritra.bordlog.desktop.ui.RefuelPane
import com.miritra.bordlog.desktop.ui.SectionCard
import com.miritra.bordlog.desktop.ui.SettingsPane
import com.miritra.bordlog.desktop.ui.Warn
import com.miritra.bordlog.desktop.ui.accent
import com.miritra.bordlog.desktop.ui.bgCardElev
import com.miritra.bordlog.desktop.ui.bgElev
import com.miritra.bordlog.desktop.ui.border
import com.miritra.bordlog.desktop.ui.danger
import com.miritra.bordlog.desktop.ui.fgMuted
import com.miritra.bordlog.desktop.ui.fgSecondary
import java.awt.GraphicsEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.prefs.Preferences
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val APP_VERSION = "1.01.007"

/**
 * Switches are tested in a fixed order and the first match wins; every mode returns without
 * opening a window. Example: "--probe --sitze-pruefen" runs only the seat check, because --probe
 * on its own selects no mode.
 */
fun main(args: Array<String>) {
    // Runs before any mode is chosen, so it covers every path below as well as the window.
    ErrorLog.installCrashHandler()
    // Drucktest: schreibt nur eine Probe-PDF und beendet sich.
    val probeIdx = args.indexOf("--pdf-probe")
    if (probeIdx >= 0) {
        // With no following argument the probe goes to pdf-probe.pdf, relative to the working
        // directory.
        val ziel = args.getOrNull(probeIdx + 1) ?: "pdf-probe.pdf"
        PdfProbe.schreibe(File(ziel))
        return
    }
    // Erfasser-Nachtrag; mit --probe als Trockenlauf.
    if (args.contains("--erfasser-nachtrag")) {
        // --probe only modifies the mode; given alone it matches nothing here and main falls
        // through to app().
        val probe = args.contains("--probe")
        wartung("erfasser-nachtrag") { PcSync.erfasserNachtrag(probe) }
        return
    }
    // Gespeicherte Einstellungen zeigen, ohne die App zu starten.
    if (args.contains("--prefs-zeigen")) {
        // Only the lengths of password and token are printed, never their contents.
        val s = Settings
        // The preferences node is opened directly so the raw stored key names can be listed next
        // to the values read through Settings.
        val node = Preferences.userRoot()
            .node("com/miritra/bordlog/desktop")
        println("Knoten          : ${node.absolutePath()}")
        // Keys are sorted so the listing has the same order on every run.
        println("Schluessel drin : ${node.keys().sorted().joinToString(", ")}")
        println("url             : '${s.url}'")
        println("user            : '${s.user}'")
        println("base            : '${s.base}'")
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
        wartung("sitze-pruefen") { Wartung.sitzePruefen() }
        return
    }
    if (args.contains("--stand-pruefen")) {
        wartung("stand-pruefen") { Wartung.standPruefen() }
        return
    }
    // Luecken-Pruefung; das naechste Argument ist der Suchbegriff, sofern es keine Option ist.
    if (args.contains("--luecken-pruefen")) {
        val idx = args.indexOf("--luecken-pruefen")
        // Example: "--luecken-pruefen abc" passes "abc"; "--luecken-pruefen --probe" and a switch
        // at the very end both pass null.
        val pfad = args.getOrNull(idx + 1)?.takeIf { !it.startsWith("--") }
        wartung("luecken-pruefen") { Wartung.lueckenPruefen(pfad) }
        return
    }
    // Reached only when no maintenance switch matched, including an empty argument list.
    app()
}

/** Fuehrt einen Wartungslauf aus und gibt seinen Bericht aus. Meldet der Bericht am
 *  Zeilenanfang "ABBRUCH" oder scheitert der Lauf, endet der Prozess mit Code 1; ein
 *  Fehler wird vorher ins Fehlerprotokoll geschrieben. */
private fun wartung(name: String, block: () -> String) {
    // The report is printed before the abort test, so the reason for the abort stays visible on
    // the console; exceptions from block are caught here instead of propagating out of main.
    val fehler = runCatching {
        val bericht = block()
        println(bericht)
        // Matches ABBRUCH at the start of the report or right after a newline, with optional
        // leading whitespace. Example: "ok\n  ABBRUCH: x" exits with 1, while "kein ABBRUCH" does
        // not, because the word is not at a line start.
        if (bericht.contains(Regex("(^|\\n)\\s*ABBRUCH"))) {
            exitProcess(1)
        }
    }.exceptionOrNull()
    // Only a thrown exception gets here; a report without ABBRUCH simply returns and main ends
    // normally.
    if (fehler != null) {
        ErrorLog.log("Wartung/$name", fehler)
        // Falls back to toString so an exception without a message still prints its class name.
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
    // Schliessen, waehrend ein Schreibauftrag laeuft, fragt erst nach (BeendenWache).
    val beendenFrage = remember { mutableStateOf(false) }
    // Every exit goes through here, both the direct close and the dialog buttons, so the geometry
    // is written before the application ends.
    fun beenden() {
        speichereFenster(fensterZustand)
        exitApplication()
    }
    // While any job runs, a close request only raises the question; the window stays open until
    // the user confirms in BeendenWache.
    Window(
        onCloseRequest = {
            if (Auftraege.laeuftIrgendwo()) beendenFrage.value = true else beenden()
        },
        title = "Bordlog",
        state = fensterZustand,
    ) {
        // The AWT minimum size is set only for a remembered width below 850 dp. Because
        // gemerkteGroesse returns 1280 for invalid values, this applies only to saved widths from
        // 700 to 849.
        if (gemerkteGroesse.width < 850.dp) {
            // AWT takes pixel values here, not dp.
            window.minimumSize = java.awt.Dimension(
                MINDESTBREITE_DP,
                MINDESTHOEHE_DP,
            )
        }
        Fensterinhalt(beendenFrage) { beenden() }
    }
}

/** Kleinste Fenstergroesse (AWT-Pixel): die unteren Grenzen, die [gemerkteGroesse] annimmt. */
private const val MINDESTBREITE_DP = 700
/**
 * Also the lowest remembered height gemerkteGroesse accepts; a stored height of 499 falls back to
 * the default size.
 */
private const val MINDESTHOEHE_DP = 500

/** Fensterinhalt: die App im Theme, solange die App-Sperre haelt die Passwortabfrage;
 *  dazu die Rueckfrage beim Beenden. */
@Composable
internal fun Fensterinhalt(beendenFrage: MutableState<Boolean>, onBeenden: () -> Unit) {
    BordLogTheme {
        // Der Fensterhintergrund kommt aus dem dunklen Schema; ohne ihn bliebe er hell.
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // App and its LaunchedEffects enter composition only in the unlocked branch, so no
            // load or timer starts while the password pane is shown.
            if (AppLock.entsperrt) App() else LockPasswordPane()
            // Placed outside the lock branch, so the close question also appears over the password
            // pane.
            BeendenWache(beendenFrage, onBeenden)
        }
    }
}

/**
 * Rueckfrage beim Beenden, solange irgendein Schreibauftrag laeuft: Warten oder trotzdem
 * beenden. Wer wartet, erfaehrt, wenn der Vorgang fertig ist, und kann dann beenden.
 */
@Composable
private fun BeendenWache(frage: MutableState<Boolean>, onBeenden: () -> Unit) {
    // Keeps the choice to wait after frage has been cleared, so the done dialog can still appear
    // once the job ends.
    var wartet by remember { mutableStateOf(false) }
    // Evaluated on every recomposition; the dialog switches from busy to done only when a
    // recomposition sees that no job runs any more.
    val laeuft = Auftraege.laeuftIrgendwo()
    // Waiting closes the question; a new close request while the job still runs asks again.
    fun warte() { frage.value = false; wartet = true }
    when {
        // Case trace: close while running shows the busy dialog. After Wait, frage is false and
        // wartet true, so nothing shows while the job runs; once it ends, the second case shows
        // the done dialog. If the job ends before the busy question is answered, the done dialog
        // replaces it.
        frage.value && laeuft -> AlertDialog(
            onDismissRequest = { warte() },
            title = { Text(I18n.t("exit.busy_title")) },
            text = { Text(I18n.t("exit.busy_text")) },
            confirmButton = { TextButton(onClick = onBeenden) { Text(I18n.t("exit.busy_anyway")) } },
            dismissButton = { TextButton(onClick = { warte() }) { Text(I18n.t("exit.busy_wait")) } },
        )
        (frage.value || wartet) && !laeuft -> AlertDialog(
            onDismissRequest = { frage.value = false; wartet = false },
            title = { Text(I18n.t("exit.done_title")) },
            text = { Text(I18n.t("exit.done_text")) },
            confirmButton = { TextButton(onClick = onBeenden) { Text(I18n.t("exit.done_do")) } },
        )
    }
}

/**
 * Both dimensions must lie in range, or both fall back. Example: 1000 x 400 gives 1280 x 860
 * because the height is below 500, while 900 x 700 is kept as 900 x 700 dp.
 */
internal fun gemerkteGroesse(): DpSize {
    val w = Settings.windowW
    val h = Settings.windowH
    return if (w in MINDESTBREITE_DP..10000 && h in MINDESTHOEHE_DP..10000) DpSize(w.dp, h.dp)
    else DpSize(1280.dp, 860.dp)
}

/**
 * Position: im maximierten Zustand die dort gemerkte, sonst die normale Position.
 * Int.MIN_VALUE heisst "ungemerkt". Liegt die Position auf keinem Bildschirm,
 * entscheidet das System.
 */
internal fun gemerktePosition(): WindowPosition {
    // The maximized position is used only when windowMax is set and both of its coordinates are
    // known. Example: windowMax true but windowMaxX still Int.MIN_VALUE uses windowX/windowY.
    val (px, py) = if (Settings.windowMax && Settings.windowMaxX != Int.MIN_VALUE && Settings.windowMaxY != Int.MIN_VALUE) {
        Settings.windowMaxX to Settings.windowMaxY
    } else {
        Settings.windowX to Settings.windowY
    }
    // A single unset coordinate is enough to leave the placement to the platform.
    if (px == Int.MIN_VALUE || py == Int.MIN_VALUE) return WindowPosition.PlatformDefault
    val sichtbar = runCatching {
        // Tolerance test per screen: x may lie up to 100 left of the screen but must stay 100
        // short of its right edge; y may lie up to 20 above the top and must stay 100 above the
        // bottom. Example, screen 0,0,1920x1080: (-50, 10) counts as visible, (1850, 10) does not,
        // because 1850 > 1820.
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.any { dev ->
            val b = dev.defaultConfiguration.bounds
            px >= b.x - 100 && px <= b.x + b.width - 100 && py >= b.y - 20 && py <= b.y + b.height - 100
        }
    }.getOrDefault(false)
    // The stored numbers are used as dp directly, matching speichereFenster, which stores dp
    // values as whole numbers.
    return if (sichtbar) WindowPosition(px.dp, py.dp) else WindowPosition.PlatformDefault
}

/**
 * windowMax is written for every placement, so a fullscreen window stores false and the next start
 * uses the floating position.
 */
internal fun speichereFenster(state: WindowState) {
    runCatching {
        Settings.windowMax = state.placement == WindowPlacement.Maximized
        // The position can also be PlatformDefault or aligned; then no coordinates are stored, but
        // a floating window still stores its size.
        val pos = state.position as? WindowPosition.Absolute
        when (state.placement) {
            // Groesse und Position nur im Fenster-Zustand merken; maximiert nur die Position.
            WindowPlacement.Floating -> {
                if (pos != null) {
                    // toInt drops fractional dp, so 100.7 dp is stored as 100.
                    Settings.windowX = pos.x.value.toInt()
                    Settings.windowY = pos.y.value.toInt()
                }
                Settings.windowW = state.size.width.value.toInt()
                Settings.windowH = state.size.height.value.toInt()
            }
            // Kept apart from windowX/windowY, which keep the last floating position for a later
            // floating start; gemerktePosition picks this pair only while windowMax is set.
            WindowPlacement.Maximized -> if (pos != null) {
                Settings.windowMaxX = pos.x.value.toInt()
                Settings.windowMaxY = pos.y.value.toInt()
            }
            else -> Unit // Vollbild: nichts merken
        }
    }.onFailure { ErrorLog.log("Fenster", it) }
}

/**
 * Main screen: holds the load and warning state, runs the start, reload and renew effects, and
 * lays out the top bar, the navigation rail and the selected pane.
 */
@Composable
private fun App() {
    // The states are held as objects so that appLoad can be handed them.
    val fleetS = remember { mutableStateOf<Fleet?>(null) }; var fleet by fleetS
    val loadingS = remember { mutableStateOf(false) }; var loading by loadingS
    val errorS = remember { mutableStateOf<String?>(null) }; var error by errorS
    val syncFehlerS = remember { mutableStateOf(false) }; var syncFehler by syncFehlerS
    val uploadFehlerS = remember { mutableStateOf(false) }; var uploadFehler by uploadFehlerS
    val autoPauseS = remember { mutableStateOf(false) }; var autoPause by autoPauseS
    val paketFehlerS = remember { mutableStateOf(false) }; var paketFehler by paketFehlerS
    // Solange eine offene Abmeldung beim Start noch geklaert wird, ruht der Herzschlag.
    var abmeldung by remember { mutableStateOf(Settings.pcAbmeldungLaeuft) }
    val verbindetS = remember { mutableStateOf(false) }; val verbindet by verbindetS
    // At most one queued load: the password and whether it is a connect.
    val wartendS = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val tabS = remember {
        // Opens on the overview only when the gate is open and settings are complete; otherwise
        // the settings pane.
        mutableStateOf(if (Gate.unlocked && Settings.isConfigured) Pane.OVERVIEW else Pane.SETTINGS)
    }
    var tab by tabS
    val scope = rememberCoroutineScope()
    // "verbinden": the manual connect and the start load, not the silent auto-sync.
    fun load(pw: String, verbinden: Boolean = false) = appLoad(scope, loadingS, wartendS, errorS,
        verbindetS, autoPauseS, fleetS, syncFehlerS, paketFehlerS, tabS, uploadFehlerS, pw, verbinden)
    fun sitzungsPasswort() = appSitzungsPasswort()

    LaunchedEffect(Unit) {
        // Eine offene Abmeldung beim Start nachfragen. Schlaegt der Versuch fehl,
        // bleibt der Merker stehen und der naechste Start fragt erneut.
        if (Settings.pcAbmeldungLaeuft && Settings.pcToken.isNotBlank()) {
            // Das Paar, fuer das die Antwort gelten soll.
            val sitzVorher = Settings.pcSeat
            val tokenVorher = Settings.pcToken
            // The renew call runs on the IO dispatcher; the decision below runs back on the UI
            // coroutine after it returns.
            val r = withContext(Dispatchers.IO) { Register.renewPc(sitzVorher, Settings.pcKennung, tokenVorher) }
            // Die Antwort gilt nur, wenn sich die Bindung waehrenddessen nicht geaendert hat.
            val nochAktuell = Settings.pcAbmeldungLaeuft
                && Settings.pcSeat == sitzVorher
                && Settings.pcToken == tokenVorher
            // Order matters: a changed binding discards the answer first; then success; then
            // binding gone, expiry and other business errors. Technical failures and any other
            // result fall to else and keep the flag for the next start.
            when {
                !nochAktuell -> ErrorLog.log("Register", "Antwort auf den Start-renew verworfen " +
                    "- die Bindung hat sich waehrenddessen geaendert.")
                r is Register.Ergebnis.Ok -> {
                    // Stamping pcLastRenew here means the hourly loop does not renew again for a
                    // day.
                    Register.uebernimm(r.wert)
                    Settings.pcLastRenew = System.currentTimeMillis()
                    Settings.pcAbmeldungLaeuft = false
                    Settings.pcRevoked = false
                    Settings.pcRevokedCode = ""
                    Gate.refresh()
                }
                // The binding is cleared only if the health check answers; otherwise the flag
                // stays set and the next start asks again.
                r is Register.Ergebnis.Fehler && r.fachlich && Register.istBindungWeg(r.code) -> {
                    // Erst pruefen, ob das Register auskunftsfaehig ist, dann aufloesen.
                    if (withContext(Dispatchers.IO) { Register.registerGesund() }) {
                        Settings.clearBinding()
                        Gate.refresh()
                    } else {
                        ErrorLog.log("Register", "Bindung NICHT abgebaut: Das Register " +
                            "meldete \"${r.code}\", ist aber laut /v1/health nicht " +
                            "auskunftsfaehig. Der naechste Start fragt erneut.")
                    }
                }
                r is Register.Ergebnis.Fehler && r.fachlich && Register.istAblauf(r.code) -> {
                    // Abgelaufen, nicht gesperrt: kein Sperrvermerk.
                    Settings.merkeAblauf()
                    Settings.pcAbmeldungLaeuft = false
                    Gate.refresh()
                }
                // Unlike the binding-gone case, this clears the sign-off flag even when the health
                // check fails; only the revocation mark depends on it.
                r is Register.Ergebnis.Fehler && r.fachlich -> {
                    val gesund = withContext(Dispatchers.IO) { Register.registerGesund() }
                    Settings.pcAbmeldungLaeuft = false
                    if (gesund) {
                        Settings.pcRevoked = true
                        Settings.pcRevokedCode = r.code
                        Gate.refresh()
                    } else {
                        ErrorLog.log("Register", "Kein Sperrvermerk: \"${r.code}\" kam " +
                            "von einem Register, das laut /v1/health nicht auskunftsfaehig ist.")
                    }
                }
                else -> {
                    // f is null when r is not a Fehler; the log then shows "?" and HTTP 0.
                    val f = r as? Register.Ergebnis.Fehler
                    ErrorLog.log("Register", "Abmeldung offen, Merker bleibt - " +
                        "renew-pc: ${f?.code ?: "?"} (HTTP ${f?.http ?: 0})")
                }
            }
            // Set after every outcome of the attempt, which lets the daily renew loop run.
            abmeldung = false
        }
    }

    // Counts as a connect, so a failure fills the error pane and success switches to the overview.
    LaunchedEffect(Unit) {
        // Ohne offenes Gate wird nichts geladen.
        if (Gate.unlocked && Settings.isConfigured && Settings.password.isNotBlank()) {
            load(Settings.password, verbinden = true)
        }
    }

    // The first reload comes 60 s after start. neuBewerten runs before Gate.unlocked is read, so
    // an expiry takes effect before the next load is decided.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            Gate.neuBewerten()
            val pw = sitzungsPasswort()
            // Skipped while a load runs and after a 401 pause; autoPause is cleared only by a
            // successful load or a manual connect in appLoad.
            if (Gate.unlocked && Settings.isConfigured && pw.isNotBlank() && !loading && !autoPause) {
                load(pw)
            }
        }
    }

    LaunchedEffect(Unit) {
        // Stuendlich pruefen, ob die taegliche Erneuerung der Bindung faellig ist.
        while (true) {
            // The first test runs at once, then hourly. Example: renewed at T, the check at T+23 h
            // skips and the first check at or after T+24 h renews.
            if (Gate.unlocked && !abmeldung && System.currentTimeMillis() - Settings.pcLastRenew >= 86_400_000L) {
                // Erst merken, dann holen - sonst kehrt ein klemmendes Register jede Stunde zurueck.
                Settings.pcLastRenew = System.currentTimeMillis()
                val sitzVorher = Settings.pcSeat
                val tokenVorher = Settings.pcToken
                val r = withContext(Dispatchers.IO) { Register.renewPc(sitzVorher, Settings.pcKennung, tokenVorher) }
                // Unlike the start check, only seat and token are compared here, not the sign-off
                // flag.
                val nochAktuell = Settings.pcSeat == sitzVorher
                    && Settings.pcToken == tokenVorher
                if (!nochAktuell) {
                    ErrorLog.log("Register", "Herzschlag-Antwort verworfen - " +
                        "die Bindung hat sich waehrenddessen geaendert.")
                } else when (r) {
                    is Register.Ergebnis.Ok -> {
                        Register.uebernimm(r.wert)
                        // Re-evaluates the gate with the adopted renewal data without a full
                        // refresh.
                        Gate.neuBewerten()
                    }
                    is Register.Ergebnis.Fehler -> {
                        ErrorLog.log("Register", "renew-pc: ${r.code} (HTTP ${r.http})")
                        when {
                            // Expiry only marks the binding as expired; no revocation mark is set.
                            r.fachlich && Register.istAblauf(r.code) -> {
                                Settings.merkeAblauf()
                                Gate.neuBewerten()
                            }
                            // Sperrvermerk nur, wenn das Register nachweislich auskunftsfaehig ist.
                            r.fachlich -> if (withContext(Dispatchers.IO) { Register.registerGesund() }) {
                                Settings.pcRevoked = true
                                Settings.pcRevokedCode = r.code
                                Gate.refresh()
                            } else {
                                ErrorLog.log("Register", "Kein Sperrvermerk: \"${r.code}\" " +
                                    "kam von einem Register, das laut /v1/health nicht auskunftsfaehig ist.")
                            }
                            else -> Unit
                        }
                    }
                    else -> Unit
                }
            }
            // Waits an hour whether or not a renew happened, so a due renewal starts at most about
            // an hour late.
            delay(3_600_000L)
        }
    }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopBar(
            fleet = fleet,
            loading = loading,
            warnKey = when {
                autoPause -> "sync.auto_401"
                paketFehler -> "sync.paket_unlesbar"
                uploadFehler -> "sync.upload_haengt"
                syncFehler -> "sync.auto_fehl"
                // Unlocked but without write permission.
                Gate.unlocked && !Gate.schreiben -> "lock.abgelaufen"
                else -> null
            },
            onReload = { load(sitzungsPasswort()) },
        )
        Box(Modifier.fillMaxWidth().height(1.dp).background(border))
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            NavigationRail(modifier = Modifier.width(116.dp), containerColor = bgElev) {
                Image(painterResource("bordlog.png"), "BordLog",
                    Modifier.padding(top = 10.dp).size(104.dp))
                Spacer(Modifier.height(6.dp))
                // One item per Pane entry, in declaration order; locked tabs stay clickable, and
                // the content area then shows LockPane.
                Pane.entries.forEach { t ->
                    NavigationRailItem(
                        selected = tab == t, onClick = { tab = t },
                        icon = {},
                        label = { navItemLabel(t) },
                        colors = NavigationRailItemDefaults.colors(
                            selectedTextColor = accent,
                            indicatorColor = bgCardElev,
                            // Gesperrte Reiter zurueckgenommen, nicht ausgeblendet.
                            unselectedTextColor = if (!Gate.unlocked && t != Pane.SETTINGS) border else fgMuted,
                        ),
                    )
                }
            }
            Box(Modifier.fillMaxHeight().width(1.dp).background(border))
            Box(Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.TopStart) {
                // Settings is always reachable; otherwise lock, error and missing fleet come
                // before any tab, so an error hides an already loaded fleet. The !! reads below
                // rely on the fleet == null case having been passed.
                when {
                    // Saving settings loads as a connect, which clears old errors and opens the
                    // overview on success.
                    tab == Pane.SETTINGS -> SettingsPane(fleet, verbindet, error,
                        onSave = { pw -> load(pw, verbinden = true) },
                        onReload = { load(sitzungsPasswort()) },
                    )
                    !Gate.unlocked -> LockPane(onSettings = { tab = Pane.SETTINGS })
                    error != null -> ErrorPane(error!!) { tab = Pane.SETTINGS }
                    fleet == null -> EmptyPane(loading,
                        onConnect = { tab = Pane.SETTINGS })
                    tab == Pane.OVERVIEW -> OverviewPane(fleet!!)
                    tab == Pane.FLEET -> FleetPane(fleet) { load(sitzungsPasswort()) }
                    tab == Pane.LOGBOOK -> LogbookPane(fleet!!) { load(sitzungsPasswort()) }
                    tab == Pane.REFUEL -> RefuelPane(fleet!!) { load(sitzungsPasswort()) }
                    tab == Pane.ANALYSIS -> AnalysisPane(fleet!!)
                    tab == Pane.CHECKS -> ChecksPane(fleet!!)
                    tab == Pane.ARCHIVE -> ArchivePane(fleet) { load(sitzungsPasswort()) }
                }
            }
        }
    }
}

/** Beschriftung eines Eintrags der Navigationsleiste. */
@Composable
private fun navItemLabel(t: Pane) {
    Text(I18n.t(t.labelKey))
}

// Top bar with the title, the role label, the sync warning badge, the device summary and the reload control.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TopBar(fleet: Fleet?, loading: Boolean, warnKey: String?, onReload: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(52.dp).background(BgElev)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "BordLog",
            style = MaterialTheme.typography.titleLarge,
            color = Accent
        )
        Spacer(Modifier.width(10.dp))
        Text(
            I18n.t("app.role"),
            style = MaterialTheme.typography.titleMedium,
            color = FgSecondary
        )
        // Takes all free width, pushing the warning, summary and reload control to the right edge.
        Spacer(Modifier.weight(1f))
        if (warnKey != null) {
            // The warning shows only as an icon; the text appears in the tooltip and as the icon's
            // content description.
            TooltipArea(tooltip = {
                Surface(shape = RoundedCornerShape(6.dp), color = BgElev) {
                    Text(
                        I18n.t(warnKey), style = MaterialTheme.typography.labelSmall,
                        color = Warn,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }) {
                Icon(
                    Icons.Outlined.SyncProblem, I18n.t(warnKey),
                    modifier = Modifier.size(18.dp), tint = Warn
                )
            }
            Spacer(Modifier.width(10.dp))
        }
        if (fleet != null) {
            // exportedAt is read as epoch milliseconds and formatted in the default time zone; the
            // formatter is created on each recomposition.
            val zeit = SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(fleet.exportedAt))
            Text(
                I18n.f("ov.devices", fleet.aktiveGeraete(System.currentTimeMillis()), zeit),
                style = MaterialTheme.typography.bodySmall, color = FgMuted
            )
            Spacer(Modifier.width(14.dp))
        }
        if (loading) {
            // While loading, the spinner replaces the reload button, so no reload can be clicked
            // until the load ends.
            CircularProgressIndicator(
                strokeWidth = 2.dp, color = Accent,
                modifier = Modifier.size(20.dp)
            )
        } else {
            OutlinedButton(
                onClick = onReload, enabled = Gate.unlocked && Settings.isConfigured
            ) { Text(I18n.t("btn.reload")) }
        }
    }
}

/**
 * Sperrbildschirm: blockiert, bis der richtige Code eingegeben wurde.
 */
@Composable
private fun LockPasswordPane() {
    // The State objects are handed to lockPasswordPaneVersuche; the vars are read for display.
    val pwS = remember { mutableStateOf("") }; var pw by pwS
    val falschS = remember { mutableStateOf(false) }; var falsch by falschS

    fun versuche() = lockPasswordPaneVersuche(pwS, falschS)

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Image(painterResource("bordlog.png"), null, Modifier.size(64.dp))
        Spacer(Modifier.height(16.dp))
        Text(I18n.t("sec.locked_title"), color = fgSecondary, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = pw,
            onValueChange = { pw = it; falsch = false },
            label = { Text(I18n.t("security_password")) },
            visualTransformation = PasswordVisualTransformation(),
            isError = falsch,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { versuche() }),
            modifier = Modifier.widthIn(max = 320.dp),
        )
        if (falsch) {
            Spacer(Modifier.height(6.dp))
            Text(I18n.t("sec.wrong"), color = danger, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(14.dp))
        // Disabled for blank input; pressing Done on the keyboard calls versuche without that
        // check.
        Button(onClick = { versuche() }, enabled = pw.isNotBlank()) { Text(I18n.t("sec.unlock")) }
    }
}

@Composable
private fun LockPane(onSettings: () -> Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Image(painterResource("bordlog.png"), null, Modifier.size(64.dp))
        Spacer(Modifier.height(16.dp))
        Text(I18n.t("lock.title"), color = fgSecondary,
            style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(I18n.t("lock.hint"), color = fgMuted,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.widthIn(max = 480.dp))
        Spacer(Modifier.height(16.dp))
        Button(onClick = onSettings) { Text(I18n.t("nav.settings")) }
    }
}

@Composable
private fun EmptyPane(loading: Boolean, onConnect: () -> Unit) {
    // While loading shows a spinner; otherwise a hint and a button that opens the settings tab.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) {
        if (loading) {
            CircularProgressIndicator(color = accent)
            Spacer(Modifier.height(16.dp))
            Text(I18n.t("load.running"), color = fgMuted)
        } else {
            Text(I18n.t("load.none"), color = fgSecondary)
            Spacer(Modifier.height(12.dp))
            Button(onClick = onConnect) { Text(I18n.t("btn.setup")) }
        }
    }
}

/** Fehlerzustand: klare Meldung plus sofort wirkender Knopf. */
@Composable
private fun ErrorPane(message: String, onFix: () -> Unit) {
    // Scrollable so that a long error message cannot push the fix button out of view.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        SectionCard(I18n.t("err.load"), Modifier.fillMaxWidth()) {
            Text(message, color = danger)
            Spacer(Modifier.height(8.dp))
            Button(onFix) { Text(I18n.t("btn.conn_check")) }
        }
    }
}

/** Lädt im Hintergrund und übernimmt das Ergebnis erst in der UI. */
private fun appLoad(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    wartendState: MutableState<Pair<String, Boolean>?>,
    errorState: MutableState<String?>,
    verbindetState: MutableState<Boolean>,
    autoPauseState: MutableState<Boolean>,
    fleetState: MutableState<Fleet?>,
    syncFehlerState: MutableState<Boolean>,
    paketFehlerState: MutableState<Boolean>,
    tabState: MutableState<Pane>,
    uploadFehlerState: MutableState<Boolean>,
    password: String,
    verbinden: Boolean = false
) {
    // A call during a running load only updates the pending slot; the running coroutine starts it
    // when it finishes.
    if (loadingState.value) { // schon ein Laden aktiv → danach nachholen
        ladeSpaeter(wartendState, password, verbinden); return
    }
    // App noch gesperrt → nichts laden; beim Verbinden mit Hinweis.
    if (!Gate.unlocked) {
        // The gate is checked after the queue test, so a queued load checks it again when it runs.
        if (verbinden) errorState.value = I18n.t("lock.hint")
        return
    }
    // Set before the coroutine is launched, so a second call in the same frame already queues.
    loadingState.value = true
    // Only a connect shows the connecting state and clears the error and the 401 pause before
    // loading.
    if (verbinden) {
        verbindetState.value = true
        errorState.value = null
        autoPauseState.value = false
    }
    scope.launch {
        // Network and parsing run on IO; all state writes below run on the scope's UI coroutine.
        val result = withContext(Dispatchers.IO) { loadFleetResult(password) }
        result.onSuccess { f ->
            fleetState.value = f
            syncFehlerState.value = false
            autoPauseState.value = false
            // Unlesbare Pakete als Fehler markieren
            paketFehlerState.value = f.unlesbarePakete.isNotEmpty()
            errorState.value = null
            // Only a connect switches tabs; the silent reload leaves the user's current tab alone.
            if (verbinden) tabState.value = Pane.OVERVIEW
            // Hintergrund-Sync als Auftrag führen
            val aSync = Auftraege.fuer("sync"); aSync.starte(listOf("seite"))
            val er = withContext(Dispatchers.IO) { uploadPending() }
            aSync.beende(null)
            // Only the first failure of a run is logged; the flag keeps later repeats out of the
            // log until a success clears it.
            er.onFailure { if (!uploadFehlerState.value) ErrorLog.log("Upload", it); uploadFehlerState.value = true }
                .onSuccess { uploadFehlerState.value = false }
        }.onFailure { e ->
            // Manuelles Verbinden → gut lesbare Meldung; Details ins Fehlerlog.
            // Nur der stille Auto-Sync darf pausieren.
            if (verbinden) {
                errorState.value = e.message ?: e.toString()
                ErrorLog.log("WebDAV", e)
            } else {
                // Only an HTTP 401 from WebDavSource pauses the auto-sync; other errors just set
                // the sync warning.
                val auth = (e as? WebDavSource.HttpException)?.code == 401
                if (auth) autoPauseState.value = true // nur Auto-Sync pausiert bei 401
                // Logs only the first failure of a run; a successful load resets syncFehler.
                if (!syncFehlerState.value) ErrorLog.log("AutoSync", e) // Folgefehler nicht spammen
                syncFehlerState.value = true
            }
        }
        // Reset after success and failure alike.
        loadingState.value = false
        verbindetState.value = false
        // The slot is cleared before the call, so the rerun starts with an empty queue. Example:
        // (pw, true) queued during an auto-sync runs next as a connect.
        val w = wartendState.value; if (w != null) { wartendState.value = null; appLoad(scope, loadingState, wartendState, errorState, verbindetState, autoPauseState, fleetState, syncFehlerState, paketFehlerState, tabState, uploadFehlerState, w.first, w.second) }
    }
}

/** Merkt ein Laden vor, das nach dem laufenden einmal nachgeholt wird; ein Verbinden bleibt vorgemerkt. */
private fun ladeSpaeter(w: MutableState<Pair<String, Boolean>?>, password: String, verbinden: Boolean) {
    // The newest password wins and the connect flag sticks. Example: (a, true) then (b, false)
    // leaves (b, true).
    w.value = password to (verbinden || w.value?.second == true)
}

/** Lädt den Fuhrpark; bei Erfolg gilt [password] als Sitzungs-Passwort. */
private fun loadFleetResult(password: String): Result<Fleet> = runCatching {
    // A new source is built for each load from the current url, user and base in Settings.
    WebDavSource(Settings.url, Settings.user, password).loadFleet(Settings.base)
}.onSuccess { PcSync.sessionPassword = password }

/** Lädt das eigene Paket nach, wenn ein früheres Hochladen scheiterte (nur mit Schreibrecht). */
private fun uploadPending(): Result<Unit> = runCatching {
    // Succeeds without doing anything when nothing is pending or writing is not allowed.
    if (PcSync.uploadOffen() && Settings.darfSchreiben) PcSync.hochladen()
}

/** Sitzungs-Passwort oder, falls leer, das gespeicherte. */
private fun appSitzungsPasswort(): String = PcSync.sessionPassword.ifBlank { Settings.password }

/** Versucht mit dem eingegebenen Passwort zu entsperren; bei falschem Passwort wird die Eingabe geleert. */
private fun lockPasswordPaneVersuche(pwState: MutableState<String>, falschState: MutableState<Boolean>) {
    // On failure the input is emptied and the mark is set; the next keystroke clears the mark
    // again.
    if (AppLock.entsperre(pwState.value)) {
        falschState.value = false
    } else {
        falschState.value = true
        pwState.value = ""
    }
}
