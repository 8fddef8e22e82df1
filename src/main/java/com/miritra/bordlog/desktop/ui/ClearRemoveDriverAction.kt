/*
 * Sets removeDriver to null, the same first step RemoveDriverAction takes before archiving.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

import com.miritra.bordlog.desktop.data.Driver

internal class ClearRemoveDriverAction(private val removeDriver: MutableState<Driver?>) : () -> Unit {
    override fun invoke() {
        removeDriver.value = null
    }

}
