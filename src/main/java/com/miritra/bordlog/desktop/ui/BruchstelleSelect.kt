/*
 * Selection callback that takes the Bruchstelle as an argument, unlike BruchstelleClick, and
 * stores it in luecke.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

import com.miritra.bordlog.desktop.analysis.Analytics.Bruchstelle

internal class BruchstelleSelect(private val luecke: MutableState<Bruchstelle?>): (Bruchstelle) -> Unit {
    override fun invoke(it: Bruchstelle) {
        luecke.value = it
    }

}
