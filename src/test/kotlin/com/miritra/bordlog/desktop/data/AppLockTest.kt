package com.miritra.bordlog.desktop.data

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AppLockTest {
    @AfterTest
    fun aus() = AppLock.schalteAus()

    @Test
    fun passwordIsCheckedAgainstItsHash() {
        AppLock.schalteAus()
        assertTrue(AppLock.passt("beliebig"))             // ohne Sperre passt jede Eingabe
        AppLock.setzePasswort("geheim")
        assertTrue(AppLock.aktiv)
        assertFalse("geheim" in Settings.appLockHash)     // nur Hash und Salz stehen in den Settings
        assertTrue(AppLock.passt("geheim"))
        assertFalse(AppLock.passt("Geheim"))
    }
}
