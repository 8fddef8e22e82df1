package com.miritra.bordlog.desktop

import androidx.compose.foundation.Image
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
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.miritra.bordlog.desktop.data.ErrorLog
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Register
import com.miritra.bordlog.desktop.data.Settings
import com.miritra.bordlog.desktop.ui.ArchivePane
import com.miritra.bordlog.desktop.ui.AnalysisPane
import com.miritra.bordlog.desktop.ui.ChecksPane
import com.miritra.bordlog.desktop.ui.FleetPane
import com.miritra.bordlog.desktop.ui.Gate
import com.miritra.bordlog.desktop.ui.LogbookPane
import com.miritra.bordlog.desktop.ui.OverviewPane
import com.miritra.bordlog.desktop.ui.RefuelPane
import com.miritra.bordlog.desktop.ui.SettingsPane
import com.miritra.bordlog.desktop.ui.accent
import com.miritra.bordlog.desktop.ui.bgCardElev
import com.miritra.bordlog.desktop.ui.bgElev
import com.miritra.bordlog.desktop.ui.border
import com.miritra.bordlog.desktop.ui.fgMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
private fun App() {
    var fleet by remember { mutableStateOf<Fleet?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var syncFehler by remember { mutableStateOf(false) }
    var uploadFehler by remember { mutableStateOf(false) }
    var autoPause by remember { mutableStateOf(false) }
    var paketFehler by remember { mutableStateOf(false) }
    // Solange eine offene Abmeldung beim Start noch geklaert wird, ruht der Herzschlag.
    var abmeldung by remember { mutableStateOf(Settings.pcAbmeldungLaeuft) }
    var verbindet by remember { mutableStateOf(false) }
    var wartend by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var tab by remember {
        // The app opens on settings unless the gate is open and the settings are complete.
        mutableStateOf(if (Gate.unlocked && Settings.isConfigured()) Pane.OVERVIEW else Pane.SETTINGS)
    }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        // Eine offene Abmeldung beim Start nachfragen. Schlaegt der Versuch fehl,
        // bleibt der Merker stehen und der naechste Start fragt erneut.
        if (Settings.pcAbmeldungLaeuft && Settings.pcToken.isNotBlank()) {
            // Das Paar, fuer das die Antwort gelten soll.
            val sitzVorher = Settings.pcSeat
            val tokenVorher = Settings.pcToken
            val r = withContext(Dispatchers.IO) { Register.renewPcStart(sitzVorher, tokenVorher) }
            // Die Antwort gilt nur, wenn sich die Bindung waehrenddessen nicht geaendert hat.
            val nochAktuell = Settings.pcAbmeldungLaeuft
                && Settings.pcSeat == sitzVorher
                && Settings.pcToken == tokenVorher
            // The branch order matters. Lost binding and expiry are tested before the general
            // business error, which takes every remaining code. Non-business failures fall through
            // to the last branch, and the flag stays set.
            when {
                !nochAktuell -> ErrorLog.log("Register", "Antwort auf den Start-renew verworfen " +
                    "- die Bindung hat sich waehrenddessen geaendert.")
                r is Register.Ergebnis.Ok -> {
                    Register.uebernimm(r.wert)
                    // A successful start renewal counts as the daily one, so the hourly heartbeat
                    // waits a full 24 hours from now.
                    Settings.pcLastRenew = System.currentTimeMillis()
                    Settings.pcAbmeldungLaeuft = false
                    Settings.pcRevoked = false
                    Settings.pcRevokedCode = ""
                    Gate.refresh()
                }
                // This branch does not reset pcAbmeldungLaeuft itself, so an unhealthy register
                // leaves the sign-off pending for the next start.
                r is Register.Ergebnis.Fehler && r.fachlich && Register.istBindungWeg(r.code) -> {
                    // Erst pruefen, ob das Register auskunftsfaehig ist, dann aufloesen.
                    if (withContext(Dispatchers.IO) { Register.isHealthy() }) {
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
                r is Register.Ergebnis.Fehler && r.fachlich -> {
                    val gesund = withContext(Dispatchers.IO) { Register.isHealthy() }
                    // The pending flag is cleared whatever the health result is. An unhealthy
                    // register ends the sign-off without a revocation mark.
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
                    // Any non-error result type gives a null here, and the log then shows "?" and
                    // HTTP 0.
                    val f = r as? Register.Ergebnis.Fehler
                    ErrorLog.log("Register", "Abmeldung offen, Merker bleibt - " +
                        "renew-pc: ${f?.code ?: "?"} (HTTP ${f?.http ?: 0})")
                }
            }
            // Every outcome releases the heartbeat, including those that keep the flag set for the
            // next start.
            abmeldung = false
        }
    }

    LaunchedEffect(Unit) {
        // Ohne offenes Gate wird nichts geladen.
        if (Gate.unlocked && Settings.isConfigured() && Settings.password.isNotBlank()) {
            load(Settings.password, automatic = true)
        }
    }

    LaunchedEffect(Unit) {
        while (true) {
            // The first reload comes 60 seconds after start, because the one-off effect above does
            // the initial load. The gate is re-evaluated every minute even when no load runs.
            delay(60_000)
            Gate.neuBewerten()
            val pw = sitzungsPasswort()
            // A reload is skipped while another is running and while automatic sync is paused.
            if (Gate.unlocked && Settings.isConfigured() && pw.isNotBlank() && !loading && !autoPause) {
                load(pw)
            }
        }
    }

    LaunchedEffect(Unit) {
        // Stuendlich pruefen, ob die taegliche Erneuerung der Bindung faellig ist.
        while (true) {
            // 86_400_000 ms is 24 hours. With an hourly wake-up, a renewal runs between 24 and 25
            // hours after the last one.
            if (Gate.unlocked && !abmeldung && System.currentTimeMillis() - Settings.pcLastRenew >= 86_400_000L) {
                // Erst merken, dann holen - sonst kehrt ein klemmendes Register jede Stunde zurueck.
                Settings.pcLastRenew = System.currentTimeMillis()
                val sitzVorher = Settings.pcSeat
                val tokenVorher = Settings.pcToken
                val r = withContext(Dispatchers.IO) { Register.renewPcHeartbeat(sitzVorher, tokenVorher) }
                // Seat and token are compared by value. If either changed during the call, the
                // answer belongs to an old binding and is dropped.
                val nochAktuell = Settings.pcSeat == sitzVorher
                    && Settings.pcToken == tokenVorher
                if (!nochAktuell) {
                    ErrorLog.log("Register", "Herzschlag-Antwort verworfen - " +
                        "die Bindung hat sich waehrenddessen geaendert.")
                } else when (r) {
                    is Register.Ergebnis.Ok -> {
                        Register.uebernimm(r.wert)
                        Gate.neuBewerten()
                    }
                    is Register.Ergebnis.Fehler -> {
                        // A non-business error changes nothing here. Because pcLastRenew was
                        // already set, the next attempt waits another 24 hours.
                        ErrorLog.log("Register", "renew-pc: ${r.code} (HTTP ${r.http})")
                        when {
                            r.fachlich && Register.istAblauf(r.code) -> {
                                Settings.merkeAblauf()
                                Gate.neuBewerten()
                            }
                            // Sperrvermerk nur, wenn das Register nachweislich auskunftsfaehig ist.
                            r.fachlich -> if (withContext(Dispatchers.IO) { Register.isHealthy() }) {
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
            // The wait comes after the check, so the first check runs as soon as the app starts.
            // If the start-up sign-off is still pending then, that check is skipped and the next
            // one comes an hour later.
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
                Gate.unlocked && !Gate.schreiben -> "lock.abgelaufen"
                else -> null
            },
            onRefresh = { load(sitzungsPasswort()) },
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
                // Settings stay reachable even when locked. The lock is checked before the error,
                // and the error before the empty state.
                when {
                    tab == Pane.SETTINGS -> SettingsPane(fleet, verbindet, error,
                        onSave = { pw -> load(pw, automatic = true) },
                        onReload = { load(sitzungsPasswort()) },
                    )
                    !Gate.unlocked -> LockPane(openSettings = { tab = Pane.SETTINGS })
                    error != null -> ErrorPane(error!!) { tab = Pane.SETTINGS }
                    fleet == null -> EmptyPane(loading,
                        openSettings = { tab = Pane.SETTINGS })
                    // Delegated state cannot be smart-cast, which is why the not-null assertion is
                    // used. The fleet == null branch above has already taken the null case.
                    tab == Pane.OVERVIEW -> OverviewPane(fleet!!)
                    tab == Pane.FLEET -> FleetPane(fleet) { load(sitzungsPasswort()) }
                    tab == Pane.LOGBOOK -> LogbookPane(fleet!!) { load(sitzungsPasswort()) }
                    tab == Pane.REFUEL -> RefuelPane(fleet!!)
                    tab == Pane.ANALYSIS -> AnalysisPane(fleet!!)
                    tab == Pane.CHECKS -> ChecksPane(fleet!!)
                    tab == Pane.ARCHIVE -> ArchivePane(fleet) { load(sitzungsPasswort()) }
                }
            }
        }
    }
}
