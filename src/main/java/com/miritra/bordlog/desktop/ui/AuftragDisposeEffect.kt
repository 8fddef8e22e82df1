package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

/** Markiert eine angezeigte Meldung beim Verlassen des Effekts als gesehen. */
internal class AuftragDisposeEffect(
    private val meldung: String?,
    private val auftrag: Schreibauftrag,
) : DisposableEffectResult {

    override fun dispose() {
        // Without a message nothing was shown, so nothing is marked as seen.
        if (meldung != null) auftrag.alsGesehen()
    }
}
