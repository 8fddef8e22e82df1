/*
 * Assigns a seat to driver b through Kader.ordneSitzZu, then finishes the save on the Main
 * dispatcher with finishDriverSave.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

import com.miritra.bordlog.desktop.data.Driver
import com.miritra.bordlog.desktop.data.Kader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun zuordnenUndBeenden(
    b: Driver, auftrag: Schreibauftrag, onReload: () -> Unit,
    editFahrer: MutableState<Driver?>, editNeu: MutableState<Boolean>,
    qrHinweis: MutableState<String?>, qrFuer: MutableState<Driver?>,
) {
    val (ok, fehler) = try {
        Kader.ordneSitzZu(b.uuid)
    } catch (e: Throwable) {
        null to Kader.Fehler("sync.live_fail")
    }
    withContext(Dispatchers.Main) {
        finishDriverSave(auftrag, fehler, ok, b, onReload, editFahrer, editNeu, qrHinweis, qrFuer)
    }
}
