/*
 * Keeps only digit characters before passing the text to tacho.tippe.
 */
package com.miritra.bordlog.desktop.ui

internal class TachoHandler(
    private val tacho: Feld<String>
) : (String) -> Unit {
    /**
     * Example: "12.345 km" becomes "12345"; input without digits becomes an empty string.
     */
    override fun invoke(neu: String) { tacho.tippe(neu.filter { z -> z.isDigit() }) }
}
