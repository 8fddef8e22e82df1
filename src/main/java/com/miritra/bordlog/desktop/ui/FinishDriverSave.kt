/*
 * Ends auftrag with the error's key and argument, updates edit and QR state only on success, and
 * always reloads afterwards.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

import com.miritra.bordlog.desktop.data.Driver
import com.miritra.bordlog.desktop.data.Kader

internal fun finishDriverSave(
    auftrag: Schreibauftrag, fehler: Kader.Fehler?, ok: Pair<String, String?>?,
    b: Driver, onReload: () -> Unit,
    editFahrer: MutableState<Driver?>, editNeu: MutableState<Boolean>,
    qrHinweis: MutableState<String?>, qrFuer: MutableState<Driver?>,
) {
    auftrag.beende(fehler?.meldungKey, fehler?.arg)
    if (fehler == null && ok != null) {
        editFahrer.value = null
        editNeu.value = false
        qrHinweis.value = ok.second
        // ok.first becomes the copied driver's seatId, and ok.second, possibly null, becomes the
        // QR hint.
        qrFuer.value = b.copy(seatId = ok.first)
    }
    onReload()
}
