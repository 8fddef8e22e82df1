/*
 * Deletes the driver permanently through Kader by uuid and returns the call's Kader.Fehler result.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Driver
import com.miritra.bordlog.desktop.data.Kader

internal class PermanentDelete(
    private val d: Driver,
) : () -> Kader.Fehler? {
    override fun invoke(): Kader.Fehler? {
        return Kader.loescheEndgueltig(d.uuid)
    }
}
