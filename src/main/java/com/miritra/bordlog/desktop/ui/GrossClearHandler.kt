/*
 * Resets the shared gross state to null, the same value BildGedrehtHandler sets after a rotation.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import java.io.File

internal class GrossClearHandler(
    private val gross: MutableState<Triple<String, File, String>?>
) : () -> Unit {
    override fun invoke() { gross.value= null }
}
