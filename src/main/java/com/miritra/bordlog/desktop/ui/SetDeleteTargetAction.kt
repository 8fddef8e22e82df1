/*
 * Marks v as the vehicle to delete by storing it in loeschen through setLoeschen; no deletion
 * happens here.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Vehicle

/** Delegiert an setLoeschen(...). */
class SetDeleteTargetAction(
  private val v: Vehicle,
  private val loeschen: MutableState<Vehicle?>,
) : () -> Unit {
    override fun invoke() {
        setLoeschen(loeschen, v)
    }
}
