/*
 * Reports whether the vehicle with this uuid is GoBD, using the first match in the list; an
 * unknown uuid counts as true.
 */
package com.miritra.bordlog.desktop.data

private class VehicleGobdChecker(private val vehicles: List<Vehicle>) : (String) -> Boolean {
    override fun invoke(uuid: String): Boolean {
        val v = vehicles.firstOrNull { it.uuid == uuid }
        return v?.isGobd ?: true  // Default GoBD
    }
}
