package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.miritra.bordlog.desktop.data.Settings

/** Reaktiver Lizenz-Status für die UI. */
object Gate {
    /**
     * Settings is read only when the object is first used. After that, only refresh or neuBewerten
     * update these values.
     */
    var unlocked by mutableStateOf(Settings.isUnlocked); private set
    /** false, wenn laut Settings nicht geschrieben werden darf. */
    var schreiben by mutableStateOf(Settings.darfSchreiben); private set
    /** Titel des Schreib-Sperre-Hinweises: Ablauf oder allgemeine Sperre. */
    val schreibSperreText: String
        get() = if (Settings.lizenzAbgelaufen) "lock.abgelaufen" else "lock.title"
    /**
     * A counter that observers can key on to react to each re-check.
     */
    var stamp by mutableStateOf(0); private set

    /**
     * Unlike neuBewerten, this always increments stamp, even when nothing changed.
     */
    fun refresh() {
        unlocked = Settings.isUnlocked
        schreiben = Settings.darfSchreiben
        stamp++
    }

    /**
     * Bewertet die Sperre neu: bleibt sie unverändert, wird nichts getan.
     * Nur bei einer Änderung werden die Zustände gesetzt und stamp erhöht.
     */
    fun neuBewerten() {
        val newUnlocked = Settings.isUnlocked
        val newSchreiben = Settings.darfSchreiben
        if (newUnlocked == unlocked && newSchreiben == schreiben) return
        unlocked = newUnlocked
        schreiben = newSchreiben
        stamp++
    }
}
