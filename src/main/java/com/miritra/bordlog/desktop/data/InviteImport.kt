/*
 * Turns a pasted or scanned invite code into typed data and converts WebDAV login strings between
 * full URL and bare user name. parse accepts only JSON marked with bordlog or trakti equal to 1.
 * It returns V3 when v is 3 and sid, ct and ek are all non-blank, otherwise Legacy, which requires
 * a url. zerlegeZugang, komponiereLogin and normalisierterLogin all work around the dav/files
 * marker. decodeQrImage returns the QR text of an image file, or null on any failure.
 */
package com.miritra.bordlog.desktop.data

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject

/**
 * Liest einen Einladungs-/Zugangsdaten-Code:
 *
 *  - v3-Einladung (`"v":3`): `{"bordlog":1,"v":3,"sid","ct","ek"}` — nur
 *    `sid`/`ct`/`ek` werden übernommen.
 *  - Legacy-Einladung: enthält die Zugangsdaten (url/login/base/receipts/lic)
 *    direkt.
 *
 * Als Kennung gilt `"bordlog":1` oder `"trakti":1`.
 */
object InviteImport {

    /** Gelesene Einladungs-Nutzlast. */
    sealed class Invite {
        /**
         * Holds the sealed fields as text only; nothing here decrypts ct or ek.
         */
        data class V3(val seatId: String, val ct: String, val ek: String) : Invite()
        data class Legacy(
            val url: String,
            val login: String,
            val base: String,
            val receipts: String,
            val lizenz: String
        ) : Invite()
    }

    fun parse(raw: String): Invite? {
        val j = runCatching { JSONObject(raw.trim()) }.getOrNull() ?: return null
        // optInt yields 0 for absent keys, so JSON without either marker gives null.
        if (j.optInt("bordlog", 0) != 1 && j.optInt("trakti", 0) != 1) return null
        // Any other v, or none at all, falls through to the legacy path.
        if (j.optInt("v", 0) == 3) {
            val sid = j.optString("sid").trim()
            val ct = j.optString("ct").trim()
            val ek = j.optString("ek").trim()
            if (sid.isBlank() || ct.isBlank() || ek.isBlank()) return null
            return Invite.V3(sid, ct, ek)
        }
        val url = j.optString("url").trim().trimEnd('/')
        if (url.isBlank()) return null
        return Invite.Legacy(
            url,
            j.optString("login").trim(),
            j.optString("base").trim().trim('/'),
            j.optString("receipts").trim().trim('/'),
            j.optString("lic").trim()
        )
    }

    /** Trennt WebDAV-Zugangsdaten zu (Server-Stamm, Login-Name). */
    fun zerlegeZugang(url: String, login: String): Pair<String, String> {
        val l = login.trim().trimEnd('/')
        val marker = "/dav/files/"
        val idx = l.indexOf(marker, ignoreCase = true)
        if (idx >= 0) {
            val seg = l.substring(idx + marker.length).substringBefore('/')
            // If decoding throws, the raw segment is kept.
            val user = runCatching { java.net.URLDecoder.decode(seg, "UTF-8") }.getOrDefault(seg)
            if (seg.isNotBlank()) return l to user
        }
        // Reached without a marker or with an empty segment; the login string is returned as it
        // is.
        return url.trim().trimEnd('/') to l
    }

    /** Baut die vollständige `login`-URL aus Stamm + Login-Name (URL-escaped). */
    fun komponiereLogin(url: String, user: String): String {
        val us = user.trim()
        if (us.isBlank()) return ""
        val u = url.trim().trimEnd('/')
        // There is no trailing slash, so a url that ends in "/dav/files" after trimming still
        // matches.
        val marker = "/dav/files"
        val idx = u.indexOf(marker, ignoreCase = true)
        return if (idx >= 0) {
            val basis = u.substring(0, idx + marker.length)
            // URLEncoder turns spaces into "+", which is replaced so that "anna b" becomes
            // "anna%20b" in the path.
            val seg = java.net.URLEncoder.encode(us, "UTF-8").replace("+", "%20")
            "$basis/$seg"
        } else us
    }

    /**
     * Normalisiert einen eingetragenen Login (entweder nur der Benutzername
     * oder die volle WebDAV-URL `…/dav/files/<user>/`) auf den reinen,
     * kleingeschriebenen Benutzernamen `<user>`.
     */
    fun normalisierterLogin(stored: String?): String? {
        val s = stored?.trim()?.trimEnd('/') ?: return null
        if (s.isEmpty()) return null
        // A string without a slash counts as a bare user name.
        if (s.contains('/')) {
            val marker = "/dav/files/"
            val idx = s.indexOf(marker, ignoreCase = true)
            val user = if (idx >= 0) {
                val seg = s.substring(idx + marker.length).substringBefore('/')
                runCatching { java.net.URLDecoder.decode(seg, "UTF-8") }.getOrDefault(seg)
            } else s
            // A blank segment, as in "x/dav/files//y", falls back to the whole string in
            // lowercase.
            return user.takeIf { it.isNotBlank() }?.lowercase() ?: s.lowercase()
        }
        return s.lowercase()
    }

    /** Dekodiert den ersten QR-Code in einem Bild (Drag&Drop / Datei-Auswahl). */
    fun decodeQrImage(file: File): String? = runCatching {
        // ImageIO.read gives null for unreadable formats, and this return leaves decodeQrImage
        // directly.
        val img = ImageIO.read(file) ?: return null
        val bmp = BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(img)))
        val hints = mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true
            )
        // The finder search misses a few clean saved invite images; those read as a plain code.
        runCatching { MultiFormatReader().decode(bmp, hints) }
            .getOrElse { MultiFormatReader().decode(bmp, hints + (DecodeHintType.PURE_BARCODE to true)) }.text
    }.getOrNull()
}
