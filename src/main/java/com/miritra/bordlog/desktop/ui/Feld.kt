package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Ein Feld, das frischen Werten von außen folgt – aber dein Getipptes BEHÄLT.
//
//   - du hast nichts verändert: übernimmt jede neue Fassung.
//   - du hast getippt: bleibt bei DEINEM Wert, bis der frische Stand denselben Wert erreicht
//     (dann ist dein Tippen „bestätigt" und man folgt wieder der Auffrischung).
class Feld<T>(anfang: T) {
    var wert by mutableStateOf(anfang)
    var angefasst by mutableStateOf(false)
        private set

    // Deine eigene Änderung.
    fun tippe(neu: T) {
        // Typing the current value again does not mark the field as touched.
        if (neu == wert) return
        wert = neu
        angefasst = true
    }

    // Der von außen frisch geholte Stand.
    fun folge(frisch: T) {
        if (!angefasst) { wert = frisch; return } // du hast nicht getippt: frisch übernehmen
        // Until the fresh value matches, refreshes are ignored, so the typed value is not
        // overwritten.
        if (wert == frisch) angefasst = false       // der frische Stand hat deinen Wert erreicht: wieder folgen
    }
}
