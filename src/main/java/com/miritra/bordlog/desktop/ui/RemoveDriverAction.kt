/*
 * Confirms a driver removal by clearing the removeDriver selection, then passing an
 * ArchiveDriverAction for that driver to fuehreAus with auftrag, offeneFenster and onReload.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

import com.miritra.bordlog.desktop.data.Driver

internal class RemoveDriverAction(
    private val removeDriver: MutableState<Driver?>,
    private val d: Driver,
    private val auftrag: Schreibauftrag,
    private val offeneFenster: List<String>,
    private val onReload: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        removeDriver.value = null
        fuehreAus(
            auftrag,
            offeneFenster,
            onReload,
            aktion = ArchiveDriverAction(d),
        )
    }

}
