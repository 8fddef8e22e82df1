package com.miritra.bordlog.desktop.ui

/** Erster Wert eines Eintrags der Fahrerliste: der Fahrer-Schlüssel aus TripDriverKey. */
internal object DriverKeySelector : (Pair<String, String>) -> String {
    /**
     * Returns the first component and ignores the second.
     */
    override fun invoke(it: Pair<String, String>): String = it.first
}
