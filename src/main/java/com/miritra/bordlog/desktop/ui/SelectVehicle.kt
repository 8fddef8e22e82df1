/*
 * Wraps onSelect in a no-argument callback that reports this vehicle's uuid.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Vehicle

internal fun SelectVehicle(vehicle: Vehicle, onSelect: (String?) -> Unit): () -> Unit =
    { onSelect(vehicle.uuid) }
