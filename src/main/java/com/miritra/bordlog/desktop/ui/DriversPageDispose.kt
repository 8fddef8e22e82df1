/*
 * On dispose, calls auftrag.alsGesehen only if irgendeineMeldung was non-null when this was built.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

internal class DriversPageDispose(
    private val irgendeineMeldung: String?,
    private val auftrag: Schreibauftrag,
) : DisposableEffectResult {
    override fun dispose() {
        if (irgendeineMeldung != null) auftrag.alsGesehen()
    }

}
