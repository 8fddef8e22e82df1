/*
 * Clears the edited driver and resets editNeu to false, the same reset finishDriverSave applies
 * after a successful save.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

import com.miritra.bordlog.desktop.data.Driver

internal class ClearEditAction(
    private val editFahrer: MutableState<Driver?>,
    private val editNeu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editFahrer.value = null
        editNeu.value = false
    }

}
