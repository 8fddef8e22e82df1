/*
 * Opens the archive question by setting the shared archivFrage state to true.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

internal class ArchivFrageOpenHandler(
    private val archivFrage: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { archivFrage.value= true }
}
