/*
 * Saves one gap with the typed reason. The busy flag guards against a second save, and a job is
 * registered with Auftraege before the save starts. The save runs in Aufgaben.bereich. The result
 * is then handled on Main, where the job is ended, busy is cleared, and either onGespeichert runs
 * or an error message is shown.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.analysis.Analytics
import com.miritra.bordlog.desktop.data.Aufgaben
import com.miritra.bordlog.desktop.data.Kader
import com.miritra.bordlog.desktop.data.LueckeEintrag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Trägt die Lücke mit dem eingegebenen Grund im Hintergrund ein und
 * meldet das Ergebnis auf dem Main-Dispatcher.
 */
internal class LueckeSaveAction(
    private val busy: MutableState<Boolean>,
    private val meldung: MutableState<String?>,
    private val b: Analytics.Bruchstelle,
    private val grund: MutableState<String>,
    private val onGespeichert: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A click while a save is running does nothing.
        if (busy.value) return
        busy.value = true; meldung.value = null
        // If the job cannot start, busy is reset so the action can be tried again.
        if (!Auftraege.fuer("fb-luecke").starte(listOf("seite"))) {
            busy.value = false; return
        }
        Aufgaben.bereich.launch {
            // grund.value is read when the coroutine runs. Any exception becomes
            // Fehler("sync.live_fail"), and a null result means success.
            val fehler = runCatching {
                LueckeEintrag.eintragen(
                    b.vehicleUuid, b.vonTs, b.bisTs, b.vonKm, b.bisKm, grund.value
                )
            }.getOrElse { Kader.Fehler("sync.live_fail") }
            withContext(Dispatchers.Main) {
                Auftraege.fuer("fb-luecke").beende(null); busy.value = false
                // A result with "sync.upload_fail" counts as saved: onGespeichert runs and no
                // message is shown.
                if (fehler == null || fehler.meldungKey == "sync.upload_fail") onGespeichert()
                else meldung.value = I18n.t(fehler.meldungKey)
            }
        }
    }
}
