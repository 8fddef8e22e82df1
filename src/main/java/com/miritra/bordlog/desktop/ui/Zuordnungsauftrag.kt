package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Trip

/**
 * Auftrag aus einer Liste von Fahrten und einem Freitext.
 */
internal data class Zuordnungsauftrag(
    val fahrten: List<Trip>,
    val freitext: String,
)
