package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

// Beim Verlassen den Auftrag als «gesehen» markieren, sofern ein Flaggen-Fehler vorlag.
internal class AuftragGesehenOnDispose(
    private val flaggenFehler: String?,
    private val auftrag: Schreibauftrag,
) : DisposableEffectResult {
    override fun dispose() {
        // Without a flag error, disposal leaves the order untouched.
        if (flaggenFehler != null) auftrag.alsGesehen()
    }
}
