package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

// Auswahl des Fahrzeugs (uuid, `null` = keine Auswahl).
internal class VehicleUuidInput(
    private val vehicleUuid: MutableState<String?>,
) : (String?) -> Unit {
    /**
     * The value is stored as given, and null clears the selection.
     */
    override fun invoke(it: String?) { vehicleUuid.value = it }
}
