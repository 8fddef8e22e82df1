/*
 * Sets bearbeiten back to null via setBearbeiten, the same body as ClearEditForPark and
 * ClearEditForSave.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Vehicle

/** Delegiert an setBearbeiten(...). */
class ClearEditOnly(
  private val bearbeiten: MutableState<Pair<Vehicle, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        setBearbeiten(bearbeiten, null)
    }
}
