/*
 * Passes each new text unchanged to the name field through tippe.
 */
package com.miritra.bordlog.desktop.ui

internal class NameHandler(
    private val name: Feld<String>
) : (String) -> Unit {
    override fun invoke(it: String) { name.tippe(it) }
}
