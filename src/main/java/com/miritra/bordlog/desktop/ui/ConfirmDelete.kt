/*
 * Confirms the marked driver's deletion and runs it as a PermanentDelete write.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Driver

internal class ConfirmDelete(
    private val loeschen: MutableState<Driver?>,
    private val d: Driver,
    private val auftrag: Schreibauftrag,
    private val onReload: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Cleared before the write is started, so the marker is gone whatever fuehreAus then does.
        loeschen.value = null
        fuehreAus(auftrag, onReload, PermanentDelete(d))
    }
}
