/*
 * Click callback that writes its captured Bruchstelle into the shared luecke state when invoked.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

import com.miritra.bordlog.desktop.analysis.Analytics.Bruchstelle

internal class BruchstelleClick(private val b: Bruchstelle, private val luecke: MutableState<Bruchstelle?>) : () -> Unit {
    override fun invoke() {
        luecke.value = b
    }
}
