package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

// Eingabe der Monatszahl (`null` = nicht zu lesen).
internal class MonatInput(
    private val monat: MutableState<Int?>,
) : (String?) -> Unit {
    /**
     * Non-numeric text such as "1a" stores null; there is no 1–12 range check.
     */
    override fun invoke(it: String?) { monat.value = it?.toIntOrNull() }
}
