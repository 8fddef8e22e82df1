package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Fahrzeug
import com.miritra.bordlog.desktop.data.Vehicle

internal class FleetPaneNimmInBetriebAction(
    private val v: Vehicle,
    private val auftrag: Schreibauftrag,
    private val offeneFenster: List<String>,
    private val onReload: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // The call to Fahrzeug.nimmInBetrieb for this uuid is handed to fuehreAus together with
        // the job, the open windows and the reload callback.
        fuehreAus(auftrag, offeneFenster, onReload) { Fahrzeug.nimmInBetrieb(v.uuid) }
    }
}
