package com.miritra.bordlog.desktop.ui

import androidx.compose.ui.Modifier

/**
 * Empfänger für den Inhalt einer [SteuerZeile].
 */
interface ZeilenBereich {
    /** Richtet das Element innerhalb seiner Zeile vertikal mittig aus. */
    fun Modifier.mittig(): Modifier
}
