package com.miritra.bordlog.desktop.ui

internal class RegimeChangeHandler(
    private val regime: Feld<String>
) : (String) -> Unit {
    /**
     * Text is passed on as typed; only the tacho input is filtered.
     */
    override fun invoke(it: String) { regime.tippe(it) }
}
