package com.miritra.bordlog.desktop.data

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Baut den Einladungscode. Die Zugangsdaten (url/base/receipts/login/fleet)
 * stehen nicht im Klartext in der Einladung: `ek` kapselt einen zufälligen
 * 32-Byte-Schlüssel `k` gegen den eingebetteten X9.62-Public-Key; `ct`
 * verschlüsselt die Zugangsdaten mit `k`.
 */
object InviteBau {

    /** Öffentlicher Schlüssel (X9.62, Base64), gegen den `k` versiegelt wird. */
    private const val ENV_PUBKEY_X962 =
        "BF+aR1ZyfCeV+vZO6CyX2kUpuaaTLUp26gd9VTl6Mv+458lUfBdGogmlxw5T8mmvTyTp4vfJGt3p4v7u/+FxU/s="

    /**
     * Schneidet alles nach `/dav/files/` ab (inkl. Gastordner darunter);
     * ohne Marker wird nur ein `/` angehängt.
     */
    fun serverBasis(fullUrl: String?): String {
        val s = fullUrl?.trim() ?: return ""
        // Trailing slashes are trimmed first, so input of only slashes yields "" and the no-marker
        // branch ends in exactly one slash.
        val u = s.trimEnd('/')
        if (u.isEmpty()) return ""
        val marker = "/dav/files/"
        val idx = u.indexOf(marker, ignoreCase = true)
        return if (idx >= 0) {
            // Keeps the marker with its slash and drops the user segment and anything below it,
            // e.g. "…/dav/files/u1/Gast/" → "…/dav/files/".
            u.substring(0, idx + marker.length)
        } else {
            "$u/"
        }
    }

    /**
     * Null, wenn `seatId` oder `webdavLogin` des Fahrers fehlen — dann ist
     * der Gast noch nicht freigeschaltet.
     */
    fun baueCode(driver: Driver, fleet: Fleet): String? {
        // A blank value counts as missing, so no invite is built.
        val sid = driver.seatId?.takeIf { it.isNotBlank() } ?: return null
        val login = driver.webdavLogin?.takeIf { it.isNotBlank() } ?: return null
        val creds = JSONObject()
            .put("url", serverBasis(Settings.url))
            .put("base", Settings.base.trim('/'))
            .put("receipts", fleet.receiptsFolder.trim('/'))
            .put("login", login)
            .put("fleet", fleet.name.ifBlank { Settings.fleetName })
        // A fresh random key is drawn on every call, so the same credentials give different `ct`
        // and `ek` each time.
        val k = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val ek = Register.eciesSeal(ENV_PUBKEY_X962, k)
        val ct = Register.contentSeal(k, creds.toString().toByteArray(Charsets.UTF_8))
        // `"v":3` with non-blank `sid`/`ct`/`ek` is exactly what `InviteImport.parse` needs to
        // take the V3 branch.
        return JSONObject()
            .put("bordlog", 1)
            .put("v", 3)
            .put("sid", sid)
            .put("ct", ct)
            .put("ek", ek)
            .put("role", if (driver.isAdmin) "admin" else "user")
            // "ed" — PC-Edition, leer → "ent"
            .put("ed", Settings.pcEdition.ifBlank { "ent" })
            .toString()
    }

    /** Rendert den Code als QR-Bild: dunkle Module schwarz auf weißem Grund. */
    fun qrBild(content: String, size: Int = 480): BufferedImage {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until size) {
            for (x in 0 until size) {
                img.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
            }
        }
        return img
    }
}
