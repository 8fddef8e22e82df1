/*
 * Clears the edit state held in bearbeiten when invoked, by handing null to setBearbeiten.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Vehicle

/** Delegiert an setBearbeiten(...). */
class ClearEditForPark(
  private val bearbeiten: MutableState<Pair<Vehicle, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        setBearbeiten(bearbeiten, null)
    }
}
