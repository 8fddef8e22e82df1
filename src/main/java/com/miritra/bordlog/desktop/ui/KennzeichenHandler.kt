/*
 * Passes each new text unchanged to the kennzeichen field through tippe.
 */
package com.miritra.bordlog.desktop.ui

internal class KennzeichenHandler(
    private val kennzeichen: Feld<String>
) : (String) -> Unit {
    override fun invoke(it: String) { kennzeichen.tippe(it) }
}
