/*
 * Keeps the app behind a password: a fresh random salt and a PBKDF2-HMAC-SHA256 hash of the
 * password are stored Base64-encoded in Settings, and a blank hash means the lock is off. The
 * entsperrt flag is Compose state, so screens that read it update when it changes, and setting or
 * removing the password also unlocks the running session.
 */
package com.miritra.bordlog.desktop.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * App-Sperre: Passwort als PBKDF2-Hash (in den Settings stehen nur Hash und Salz, nie das Klartext-PW).
 */
object AppLock {
    val aktiv: Boolean get() = Settings.appLockHash.isNotBlank()

    /** Erst wenn aktiv: pro Sitzung einmal entsperrt. */
    var entsperrt by mutableStateOf(!aktiv)
        /**
         * Only setzePasswort, schalteAus and entsperre change it, and each only sets it to true.
         */
        private set

    fun setzePasswort(neu: String) {
        // A new salt for every password makes the same password give a different hash each time.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        Settings.appLockSalt = Base64.getEncoder().encodeToString(salt)
        Settings.appLockHash = Base64.getEncoder().encodeToString(ableiten(neu, salt))
        entsperrt = true
    }

    fun schalteAus() { Settings.appLockSalt = ""; Settings.appLockHash = "" ; entsperrt = true }

    fun passt(eingabe: String): Boolean {
        val s = Settings.appLockSalt; val h = Settings.appLockHash
        if (s.isBlank() || h.isBlank()) return true            // keine Sperre gesetzt
        // Malformed Base64 in the stored values throws here and ends as false, not as an
        // exception.
        return runCatching {
            val salt = Base64.getDecoder().decode(s)
            val soll = Base64.getDecoder().decode(h)
            // Compares the bytes without stopping at the first difference.
            MessageDigest.isEqual(soll, ableiten(eingabe, salt))
        }.getOrDefault(false)
    }

    fun entsperre(eingabe: String): Boolean =
        if (passt(eingabe)) { entsperrt = true; true } else false

    private fun ableiten(pw: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pw.toCharArray(), salt, RUNDEN, LAENGE)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    private const val RUNDEN = 210_000
    /**
     * Key length in bits: 256 bits are 32 bytes, which Base64 stores as 44 characters.
     */
    private const val LAENGE = 256
}
