/*
 * Forwards a picked file to onBild, tagged with the regBackRemotePath field key.
 */
package com.miritra.bordlog.desktop.ui

import java.io.File

internal class BackFotoHandler(
    private val onBild: (String, File) -> Unit
) : (File) -> Unit {
    override fun invoke(d: File) { onBild("regBackRemotePath", d) }
}
