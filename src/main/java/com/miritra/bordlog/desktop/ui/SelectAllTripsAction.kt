package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Trip

/** Aktion „Alle anhaken" im ZuordnungDialog. */
internal fun selectAllTripsAction(
    fahrten: List<Trip>,
    gewaehlt: MutableState<Set<String>>,
) = { gewaehlt.value = fahrten.map { it.uuid }.toSet() }
