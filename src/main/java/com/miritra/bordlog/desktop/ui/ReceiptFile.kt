package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Medien
import com.miritra.bordlog.desktop.data.Refueling
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Holt die Belegdatei einer Betankung über [Medien.holeBeleg] anhand ihres
 * entfernten Pfads und des Belegordners der Flotte ([Fleet.receiptsFolder]).
 */
internal suspend fun CoroutineScope.receiptFile(r: Refueling, fleet: Fleet): File? =
    Medien.holeBeleg(r.receiptRemotePath, fleet.receiptsFolder)
