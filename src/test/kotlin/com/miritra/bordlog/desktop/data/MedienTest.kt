/*
 * Tests the media store against the WebDAV test server. It uploads a vehicle photo, checks the
 * local cache counter, clears the cache and downloads the file again. It also resolves a receipt
 * path that only exists on a phone by looking in the server's Tankbelege folder.
 */
package com.miritra.bordlog.desktop.data

import com.miritra.bordlog.desktop.TestSupport
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MedienTest {
    private lateinit var base: String

    @BeforeTest fun vorher() {
        base = TestSupport.webdav()
        TestSupport.leereAblage()
    }

    @Test fun `photo upload, cache, fetch after clearing and receipt fallback path`() {
        val bild = File.createTempFile("bild", ".png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // Because schein is false, this is a vehicle photo: it is stored under Fahrzeugbilder as
        // veh_pc_ plus digits.
        val pfad = Medien.ladeHoch(bild, schein = false)
        assertTrue(pfad.matches(Regex("$base/Fahrzeugbilder/veh_pc_\\d+\\.png")))
        // The cache count is one file holding the 4 written bytes.
        assertEquals(1 to 4L, Medien.stand())
        // leeren returns the number of files it removed.
        assertEquals(1, Medien.leeren())
        assertEquals(0 to 0L, Medien.stand())
        // After the cache is cleared, hole has to download from the server again. The bytes must
        // match the original.
        assertContentEquals(bild.readBytes(), assertNotNull(Medien.hole(pfad, "")).readBytes())

        // A phone's receipt path that does not exist here: found under <base>/Tankbelege/.
        TestSupport.dav("MKCOL", "$base/Tankbelege")
        TestSupport.dav("PUT", "$base/Tankbelege/r1.jpg", "beleg")
        assertEquals("beleg", assertNotNull(Medien.holeBeleg("/storage/handy/r1.jpg", "")).readText())
        // If the file name is not in the fallback folder either, the result is null.
        assertNull(Medien.holeBeleg("/storage/handy/fehlt.jpg", ""))
    }
}
