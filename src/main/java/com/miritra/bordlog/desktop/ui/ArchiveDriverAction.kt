/*
 * Wraps Kader.archiviere for one driver as a no-argument function returning its Kader.Fehler?.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Driver
import com.miritra.bordlog.desktop.data.Kader

internal class ArchiveDriverAction(private val d: Driver) : () -> Kader.Fehler? {
    override fun invoke(): Kader.Fehler? = Kader.archiviere(d.uuid)

}
