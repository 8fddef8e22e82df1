/*
 * Switching on writes true straight into gobdAn, while switching off only raises gobdWarnung and
 * leaves gobdAn unchanged here.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState

internal class GobdToggleHandler(
    private val gobdAn: Feld<Boolean>,
    private val gobdWarnung: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(an: Boolean) {
        if (!an) gobdWarnung.value= true
        else gobdAn.tippe(true)
    }
}
