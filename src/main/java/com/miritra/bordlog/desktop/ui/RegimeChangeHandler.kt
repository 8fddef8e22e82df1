package com.miritra.bordlog.desktop.ui

internal class RegimeChangeHandler(
    private val regime: Feld<String>
) : (String) -> Unit {
    /**
     * The chosen regime code is passed on unchanged; only the tacho input is filtered.
     */
    override fun invoke(it: String) { regime.tippe(it) }
}
