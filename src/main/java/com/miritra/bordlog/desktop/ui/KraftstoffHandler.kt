/*
 * Passes each new text unchanged to the kraftstoff field through tippe.
 */
package com.miritra.bordlog.desktop.ui

internal class KraftstoffHandler(
    private val kraftstoff: Feld<String>
) : (String) -> Unit {
    override fun invoke(it: String) { kraftstoff.tippe(it) }
}
