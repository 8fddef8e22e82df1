/*
 * Resets the shared loeschen holder to null, so no driver stays marked for deletion.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Driver

internal class ClearDeletion(
    private val loeschen: MutableState<Driver?>,
) : () -> Unit {
    override fun invoke() {
        loeschen.value = null
    }
}
