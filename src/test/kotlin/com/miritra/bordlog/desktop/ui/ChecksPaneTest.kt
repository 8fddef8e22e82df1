/*
 * Compose UI test of ChecksPane on two in-memory fleets built with TestSupport.fleetAus. One fleet
 * has a missing purpose, missing business partners, a break in the chain, a tail gap and a late
 * entry. The other is clean. Replacing the state value recomposes the pane, which then shows the
 * "no findings" line.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.miritra.bordlog.desktop.TestSupport
import com.miritra.bordlog.desktop.TestSupport.fahrer
import com.miritra.bordlog.desktop.TestSupport.fahrt
import com.miritra.bordlog.desktop.TestSupport.fahrzeug
import com.miritra.bordlog.desktop.TestSupport.paket
import kotlin.test.BeforeTest
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class ChecksPaneTest {
    private val t0 = 1_700_000_000_000L

    @BeforeTest fun deutsch() = I18n.switch("de")

    @Test fun `checks list the audit hints, or no findings for a clean logbook`() = runComposeUiTest {
        // t1 has an empty purpose. The chain break from 10,100 to 10,150 is 50 km, and the
        // odometer of 10,300 minus 10,200 leaves 100 km with no trip.
        val auffaellig = TestSupport.fleetAus(paket("handyA", listOf(fahrzeug("v1", "B-A 1", km = 10_300)),
            listOf(fahrer("d1", "Anna")),
            listOf(fahrt("t1", "v1", "d1", 10_000, 10_100, t0, purpose = ""),
                fahrt("t2", "v1", "d1", 10_150, 10_200, t0 + 7_200_000).put("createdAt", t0 + 30L * 86_400_000))))
        // One trip ending exactly at the odometer of 10,100, with a partner and a purpose.
        val sauber = TestSupport.fleetAus(paket("handyA", listOf(fahrzeug("v1", "B-A 1", km = 10_100)),
            listOf(fahrer("d1", "Anna")),
            listOf(fahrt("t1", "v1", "d1", 10_000, 10_100, t0).put("businessPartner", "Firma X"))))
        var fleet by mutableStateOf(auffaellig)
        setContent { BordLogTheme { ChecksPane(fleet) } }
        onNodeWithText("• 1 Geschäftsfahrten ohne Zweck", substring = true).assertExists()
        // Neither trip has a business partner, so the count is 2.
        onNodeWithText("• 2 Geschäftsfahrten ohne Geschäftspartner.").assertExists()
        onNodeWithText("1 UNDOKUMENTIERTE Lücken in der Kilometerkette, zusammen 50 km", substring = true).assertExists()
        onNodeWithText("100 km stehen am Fahrzeug, zu denen KEINE Fahrt vorliegt", substring = true).assertExists()
        onNodeWithText("• 1 Fahrten wurden erst mehr als 7 Tage", substring = true).assertExists()
        fleet = sauber
        onNodeWithText("Keine Auffälligkeiten gefunden.").assertExists()
    }
}
