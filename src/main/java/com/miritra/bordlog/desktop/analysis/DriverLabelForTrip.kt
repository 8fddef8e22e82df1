/*
 * Builds a driver label, adding free text to the typed name for trips without a driver uuid.
 */
package com.miritra.bordlog.desktop.analysis

import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Trip

internal fun driverLabelForTrip(t: Trip, freitextZusatz: String, fleet: Fleet): String =
    if (t.driverUuid == null && freitextZusatz.isNotBlank()) (t.driverName ?: "") + " " + freitextZusatz
    else fleet.driverLabel(t)
