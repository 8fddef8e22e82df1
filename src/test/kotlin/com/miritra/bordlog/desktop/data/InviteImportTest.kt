/*
 * Tests invite codes in both directions. First, InviteImport.parse turns JSON into a V3 or Legacy
 * invite, or into null when required fields are missing. Second, InviteBau builds a code for a
 * driver who has a seat, draws it as a QR image and writes it to a PNG, and decodeQrImage reads it
 * back.
 */
package com.miritra.bordlog.desktop.data

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

class InviteImportTest {
    @Test
    fun v3LegacyAndBadCodes() {
        // The "url" key is extra for V3 and is ignored. Only sid, ct and ek end up in the result.
        assertEquals(
            InviteImport.Invite.V3("S1", "c", "e"),
            InviteImport.parse(""" {"bordlog":1,"v":3,"sid":"S1","ct":"c","ek":"e","url":"x"} """),
        )
        // Slashes at the end of url, and at both ends of base and receipts, are stripped.
        assertEquals(
            InviteImport.Invite.Legacy("https://h/remote.php/dav/files", "anna", "TrakTi", "Belege", "L1"),
            InviteImport.parse("""{"trakti":1,"url":"https://h/remote.php/dav/files/","login":"anna","base":"/TrakTi/","receipts":"Belege/","lic":"L1"}"""),
        )
        assertNull(InviteImport.parse("kein Code"))
        assertNull(InviteImport.parse("""{"v":3,"sid":"S1","ct":"c","ek":"e"}"""))          // ohne Kennung
        assertNull(InviteImport.parse("""{"bordlog":1,"v":3,"sid":"S1","ct":"","ek":"e"}""")) // v3 unvollständig
        assertNull(InviteImport.parse("""{"bordlog":1,"login":"anna"}"""))                    // Legacy ohne url
    }

    @Test
    fun qrImageOfABuiltInviteReadsBackAsV3() {
        val d = Driver("u1", "Anna", null, seatId = "S7", webdavLogin = "https://h/remote.php/dav/files/anna",
            archivedAt = null, updatedAt = 0)
        // Ohne Sitz gibt es keine Einladung.
        assertNull(InviteBau.baueCode(d.copy(seatId = null), Fleet()))
        // With a seat, the code is not null. The fleet name is the only other input.
        val code = InviteBau.baueCode(d, Fleet(name = "Flotte"))!!
        val bild = File.createTempFile("einladung", ".png").apply { deleteOnExit() }
        // The QR image is written as a PNG, read back from disk and parsed again; the seat id must
        // survive the trip.
        ImageIO.write(InviteBau.qrBild(code), "png", bild)
        assertEquals("S7", assertIs<InviteImport.Invite.V3>(InviteImport.parse(InviteImport.decodeQrImage(bild)!!)).seatId)
        // A code whose clean image the finder search misses still reads back.
        val fest = "{\"ct\":\"cYGjYV2sHKD8zDa/qQ6/m09TrAiGXEGSsqq3u12kKb668f/V379hrqKpCDRkVgnektq4YchIs5rh8ZEOQ0PN+W9UQqCeoAcoqrJvmlPFTsbAJ43pwXdoTzzH7ZqVtr8f2+aCwGiSkqAw6ZME1oMAuKJ5MPbngaK70JcL9xAtNOAEkDlTJAqRCnxe2xrTy41ziANr83nsxPhcmAvWnlpDUrg9gvRGRw==\",\"role\":\"user\",\"v\":3," +
            "\"ek\":\"BCYQIirlMTOJ3pv7c7mCBtChQ3MfwP5RxmmC90PnMpHHr+XybAu3NGhsy1VhJHcs9ME1Es2ujnyduHANPVxPLopqLtrUCb5qaZ6hK1J7BBqH1JCKaH6Siy3caJmUbuYE7rJWb94pc76R5zujyhyKAiHNT/QzSvR7Un6AL0I=\",\"bordlog\":1,\"sid\":\"S7\",\"ed\":\"ent\"}"
        ImageIO.write(InviteBau.qrBild(fest), "png", bild)
        // The decoded text must match the input character for character.
        assertEquals(fest, InviteImport.decodeQrImage(bild))

        val leer = File.createTempFile("leer", ".png").apply { deleteOnExit() }
        // An all-black 60×60 image without a code gives null rather than throwing.
        ImageIO.write(BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", leer)
        assertNull(InviteImport.decodeQrImage(leer))
    }
}
