package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.miritra.bordlog.desktop.data.Kader

/**
 * Ein laufender Schreibvorgang (Flag) plus die Meldung dazu. Die Meldung erscheint erst auf
 * der ersten beim Start gemerkten Seite, die gerade offen ist, und wird nach dem Anzeigen
 * beim nächsten Aufräumen gelöscht.
 */
class Schreibauftrag {

    /** Läuft der Vorgang gerade? */
    var laeuft by mutableStateOf(false)
        private set

    /** Text-Schlüssel für die Meldung, oder null, wenn keine offen ist. */
    private var schluessel: String? by mutableStateOf(null)

    /** Argument, mit dem der Text formatiert wird, oder null. */
    private var argument: Any? by mutableStateOf(null)

    /** Die beim Start offenen Fenster; die Meldung gilt dem ersten davon, das noch offen ist. */
    private var kette: List<String> by mutableStateOf(emptyList())

    /** Die Meldung ist mindestens einmal angezeigt worden. */
    private var gesehen: Boolean by mutableStateOf(false)

    /** Startet den Vorgang; false, wenn schon einer läuft. */
    fun starte(offeneFenster: List<String>): Boolean {
        // A second start while one is running returns false and leaves that job's chain and
        // message untouched.
        if (laeuft) return false
        laeuft = true
        // Clears any leftover message so an old result can't show while the new job runs.
        schluessel = null
        argument = null
        gesehen = false
        // The chain is fixed here; windows opened later never receive this job's message.
        kette = offeneFenster
        return true
    }

    /** @param textSchluessel null = still (keine Meldung) */
    fun beende(textSchluessel: String?, arg: Any? = null) {
        laeuft = false
        schluessel = textSchluessel
        argument = arg
        // Reset so a fresh message isn't removed by the next verwerfeGesehene just because the
        // previous one was shown.
        gesehen = false
    }

    /** Räumt die Meldung ab; ein laufender Vorgang bleibt davon unberührt. */
    fun leere() {
        schluessel = null
        argument = null
        gesehen = false
    }

    /** Die Meldung wurde eben ausgespielt — sie darf im nächsten [verwerfeGesehene] weg. */
    fun alsGesehen() { if (schluessel != null) gesehen = true }

    /** Räumt eine schon gezeigte Meldung ab; ungezeigte bleiben stehen. */
    fun verwerfeGesehene() { if (gesehen) leere() }

    /**
     * Text für [ort], oder null wenn keine Meldung für diese Seite hängt.
     */
    fun textFuer(ort: String, jetztOffen: List<String>): String? {
        val schluessel = schluessel ?: return null
        // Gezeigt wird auf der ERSTEN Seite der Kette, die jetzt offen ist.
        val ziel = kette.firstOrNull { it in jetztOffen } ?: return null
        // Example: chain [A, B] with [B, C] open targets B; asking for A or C gives null.
        if (ziel != ort) return null
        return argument?.let { I18n.f(schluessel, it) } ?: I18n.t(schluessel)
    }

    /** Führt [aktion] als diesen Auftrag für die Seite aus; [onDone] lädt nach Erfolg neu. */
    fun fuehreAus(onDone: () -> Unit, aktion: () -> Kader.Fehler?) { fuehreAus(this, onDone, aktion) }
}
