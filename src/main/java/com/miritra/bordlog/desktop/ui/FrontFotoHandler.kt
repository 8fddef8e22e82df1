/*
 * Forwards a picked file to onBild, tagged with the regFrontRemotePath field key.
 */
package com.miritra.bordlog.desktop.ui

import java.io.File

internal class FrontFotoHandler(
    private val onBild: (String, File) -> Unit
) : (File) -> Unit {
    override fun invoke(d: File) { onBild("regFrontRemotePath", d) }
}
