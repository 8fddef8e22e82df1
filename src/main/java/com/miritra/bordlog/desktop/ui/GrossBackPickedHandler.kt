/*
 * Sets gross to a triple of the I18n.t("med.back") label, the picked file and the
 * regBackRemotePath key.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import java.io.File

internal class GrossBackPickedHandler(
    private val gross: MutableState<Triple<String, File, String>?>
) : (File) -> Unit {
    override fun invoke(d: File) {
        gross.value= Triple(I18n.t("med.back"), d, "regBackRemotePath")
    }
}
