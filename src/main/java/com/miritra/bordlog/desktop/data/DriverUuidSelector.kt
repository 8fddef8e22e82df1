/*
 * Function object returning a driver's uuid, usable as a key selector.
 */
package com.miritra.bordlog.desktop.data

private class DriverUuidSelector : (Driver) -> String {
    override fun invoke(it: Driver): String = it.uuid
}
