/*
 * Closes the archive question by setting the shared archivFrage state to false.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

internal class ArchivFrageDismissHandler(
    private val archivFrage: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { archivFrage.value= false }
}
