package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

import com.miritra.bordlog.desktop.data.Vehicle

/** Bearbeiten-Klick → Bearbeiten-Panel. */
internal fun fleetPaneEditAction(
    busy: Boolean, v: Vehicle,
    bearbeiten: MutableState<Pair<Vehicle, Boolean>?>,
): () -> Unit = { if (!busy) bearbeiten.value = v to false }
