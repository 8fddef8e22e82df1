package com.miritra.bordlog.desktop.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Anwendungsweiter Bereich für Hintergrundaufgaben auf Dispatchers.IO. Außerhalb jedes Bildschirms,
 * damit ein verlassener Bildschirm laufende Aufgaben nicht abbricht.
 */
object Aufgaben {
    /**
     * SupervisorJob keeps one failing task from cancelling the others in this scope.
     */
    val bereich: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
