/*
 * Archives the vehicle's uuid through Fahrzeug.legeInsArchiv and returns that call's nullable
 * Kader.Fehler unchanged.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Fahrzeug
import com.miritra.bordlog.desktop.data.Kader
import com.miritra.bordlog.desktop.data.Vehicle

internal class FleetPaneLegeInsArchivAction(private val v: Vehicle) : () -> Kader.Fehler? {
    override fun invoke(): Kader.Fehler? = Fahrzeug.legeInsArchiv(v.uuid)
}
