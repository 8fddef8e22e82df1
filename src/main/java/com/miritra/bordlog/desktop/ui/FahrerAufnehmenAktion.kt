/*
 * Restores an archived driver as a callable object: calling it hands Kader.nimmWiederAuf for the
 * driver's uuid to auftrag.fuehreAus, with onReload as onDone, so it can serve directly as a click
 * handler.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Driver
import com.miritra.bordlog.desktop.data.Kader

/** Nimmt einen archivierten Fahrer über den Schreibauftrag wieder auf. */
internal class FahrerAufnehmenAktion(
    private val driver: Driver,
    private val auftrag: Schreibauftrag,
    private val onReload: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        auftrag.fuehreAus(
            onDone = onReload,
            aktion = { Kader.nimmWiederAuf(driver.uuid) },
        )
    }
}
