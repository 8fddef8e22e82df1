/*
 * Renders the button that releases this PC's seat at the register. A click is guarded by busy and
 * by starting the "lizenz" job, marks the sign-off as running and calls Register.revokePc in a
 * coroutine on Aufgaben.bereich. The result decides whether the local binding is cleared. Back on
 * the main dispatcher, the job is ended, busy and the prompt are reset, and a stamped message is
 * posted.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.miritra.bordlog.desktop.data.Aufgaben
import com.miritra.bordlog.desktop.data.ErrorLog
import com.miritra.bordlog.desktop.data.Register
import com.miritra.bordlog.desktop.data.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Baut den Freigabe-Button. */
@Composable
internal fun RevokePcButton(
    busy: MutableState<Boolean>,
    meldung: MutableState<Pair<String, Boolean>?>,
    frage: MutableState<Boolean>,
    meldungStempel: MutableState<Int>,
    ausweg: MutableState<Boolean>,
) {
    TextButton(
        onClick = remember {
            klick@{
                // Clicks are ignored while busy is true.
                if (busy.value) return@klick
                // If the lizenz job cannot be started, the click returns before any state is
                // touched.
                if (!Auftraege.fuer("lizenz").starte(listOf("seite"))) return@klick
                // Clearing the old message here hides it for as long as the request runs.
                busy.value = true; meldung.value = null
                // Den eigenen Platz entfernen.
                val seat = Settings.pcSeat
                // Vor dem Aufruf von Register.revokePc gesetzt.
                Settings.pcAbmeldungLaeuft = true
                Aufgaben.bereich.launch {
                    // seat was read at click time, before the coroutine starts.
                    val r = Register.revokePc(seat)
                    // Nur ein bestätigtes Ausloggen löscht das Binding; ein Fehler lässt
                    // es bestehen.
                    if (r is Register.Ergebnis.Ok) {
                        Settings.clearBinding()
                    } else if (r is Register.Ergebnis.Fehler) {
                        if (r.vomRegister) {
                            // Greift nur bei einem Fehlercode vom Register selbst.
                            Settings.pcAbmeldungLaeuft = false
                        }
                        // Every failure is logged, whether or not the register itself reported it.
                        ErrorLog.log("Register", "revoke-pc: ${r.code} (HTTP ${r.http})")
                    }
                    // Compose state is updated on the main dispatcher, and the lizenz job is ended
                    // on both outcomes.
                    withContext(Dispatchers.Main) {
                        Auftraege.fuer("lizenz").beende(null)
                        busy.value = false; frage.value = false
                        when (r) {
                            is Register.Ergebnis.Ok -> {
                                Gate.refresh(); meldung.value = I18n.t("reg.release_ok") to false
                                meldungStempel.value = Gate.stamp
                            }
                            is Register.Ergebnis.Fehler -> {
                                meldung.value = I18n.f("reg.release_fail", r.code) to true
                                meldungStempel.value = Gate.stamp
                                // Set on every failure from the error code; the Ok branch leaves
                                // ausweg unchanged.
                                ausweg.value = Register.istAusweisFehler(r.code)
                            }
                        }
                    }
                }
            }
        },
        enabled = !busy.value,
    ) { Text(I18n.t("reg.release_do")) }
}
