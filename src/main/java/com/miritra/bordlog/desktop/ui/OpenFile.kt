package com.miritra.bordlog.desktop.ui

import java.awt.Desktop
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Öffnet eine lokale Datei mit der Standard-App des Betriebssystems; ein
 * Fehler kommt als Fehlschlag im [Result] zurück statt geworfen zu werden.
 */
internal suspend fun CoroutineScope.openFile(file: File): Result<Unit> =
    runCatching { Desktop.getDesktop().open(file) }
