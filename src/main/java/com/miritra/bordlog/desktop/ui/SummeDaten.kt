package com.miritra.bordlog.desktop.ui

/**
 * Fertig formatierte Summenwerte; nur die Anzahl bleibt eine Zahl.
 */
internal data class SummeDaten(
    val anzahl: Int,
    val zeitraum: String,
    val summe: String,
    val menge: String,
    val schnitt: String,
)
