/*
 * Click callback that stores its captured Trip in the shared bearbeite state when invoked.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

import com.miritra.bordlog.desktop.data.Trip

internal class TripEditClick (private val t: Trip, private val bearbeite: MutableState<Trip?>): () -> Unit {
    override fun invoke() {
        bearbeite.value = t
    }
}
