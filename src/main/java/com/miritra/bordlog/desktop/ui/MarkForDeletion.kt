/*
 * Stores the driver in the shared holder as pending deletion, replacing any earlier marked driver.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Driver

internal class MarkForDeletion(
    private val d: Driver,
    private val loeschen: MutableState<Driver?>,
) : () -> Unit {
    override fun invoke() {
        loeschen.value = d
    }
}
