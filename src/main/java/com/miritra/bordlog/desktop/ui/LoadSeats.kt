/*
 * Returns Register.seats() unchanged, as a Register.Ergebnis of the seat list.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Register

internal fun loadSeats(): Register.Ergebnis<List<Register.Sitz>> = Register.seats()
