package com.miritra.bordlog.desktop

import androidx.compose.runtime.MutableState

import com.miritra.bordlog.desktop.data.AppLock
import com.miritra.bordlog.desktop.data.ErrorLog
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.PcSync
import com.miritra.bordlog.desktop.data.Settings
import com.miritra.bordlog.desktop.data.WebDavSource
import com.miritra.bordlog.desktop.ui.Auftraege
import com.miritra.bordlog.desktop.ui.Gate
import com.miritra.bordlog.desktop.ui.I18n

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    if (loadingState.value) { // schon ein Laden aktiv → danach nachholen
        ladeSpaeter(wartendState, password, verbinden); return
    }
    // App noch gesperrt → nichts laden; beim Verbinden mit Hinweis.
    if (!Gate.unlocked) {
        if (verbinden) errorState.value = I18n.t("lock.hint")
        return
    }
    // Set before launching so a call that arrives during this load is queued at the first check
    // instead of running in parallel.
    loadingState.value = true
    if (verbinden) {
        verbindetState.value = true
        errorState.value = null
        autoPauseState.value = false
    }
    scope.launch {
        val result = withContext(Dispatchers.IO) { loadFleetResult(password) }
        result.onSuccess { f ->
            fleetState.value = f
            syncFehlerState.value = false
            autoPauseState.value = false
            // Unlesbare Pakete als Fehler markieren
            paketFehlerState.value = f.unlesbarePakete?.isNotEmpty() == true
            errorState.value = null
            if (verbinden) tabState.value = Pane.OVERVIEW
            // Hintergrund-Sync als Auftrag führen
            val aSync = Auftraege.fuer("sync"); aSync.starte(listOf("seite"))
            val er = withContext(Dispatchers.IO) { uploadPending() }
            aSync.beende(null)
            // Log only on the first failure after a success, so repeated upload failures add no
            // new entries. The flag is set on every failure and cleared on success.
            er.onFailure { if (!uploadFehlerState.value) it?.let { th -> ErrorLog.log("Upload", th) }; uploadFehlerState.value = true }
                .onSuccess { uploadFehlerState.value = false }
        }.onFailure { e ->
            // Manuelles Verbinden → gut lesbare Meldung; Details ins Fehlerlog.
            // Nur der stille Auto-Sync darf pausieren.
            if (verbinden) {
                errorState.value = e.message ?: e.toString()
                ErrorLog.log("WebDAV", e)
            } else {
                // Only an HTTP 401 pauses the silent auto-sync. Other failures just set the error
                // flag.
                val auth = (e as? WebDavSource.HttpException)?.code == 401
                if (auth) autoPauseState.value = true // nur Auto-Sync pausiert bei 401
                if (!syncFehlerState.value) ErrorLog.log("AutoSync", e) // Folgefehler nicht spammen
                syncFehlerState.value = true
            }
        }
        // Reached after both the success and the failure branch, so the busy and connecting flags
        // never stay set after a finished load.
        loadingState.value = false
        verbindetState.value = false
        // Clear the queued request before replaying it so it runs only once. This comes after
        // loadingState is reset, so the replay starts a real load instead of being queued again.
        val w = wartendState.value; if (w != null) { wartendState.value = null; appLoad(scope, loadingState, wartendState, errorState, verbindetState, autoPauseState, fleetState, syncFehlerState, paketFehlerState, tabState, uploadFehlerState, w.first, w.second) }
    }
}

/** Sitzungs-Passwort oder, falls leer, das gespeicherte. */
private fun appSitzungsPasswort(): String = PcSync.sessionPassword.ifBlank { Settings.password }

/** Versucht mit dem eingegebenen Passwort zu entsperren; bei falschem Passwort wird die Eingabe geleert. */
private fun lockPasswordPaneVersuche(pwState: MutableState<String>, falschState: MutableState<Boolean>) {
    if (AppLock.entsperre(pwState.value)) {
        falschState.value = false
    } else {
        falschState.value = true
        // A wrong password empties the field so the next attempt starts blank.
        pwState.value = ""
    }
}
