package com.miritra.bordlog.desktop.data

import java.net.URLDecoder
import java.security.SecureRandom
import java.util.prefs.Preferences

/**
 * Lokale Einstellungen der Desktop-App, gespeichert in den Java-Preferences.
 */
object Settings {
    /**
     * Per-user node; each setter writes through to it immediately.
     */
    private val prefs = Preferences.userRoot().node("com/miritra/bordlog/desktop")

    /**
     * Runs once, on first access to Settings, before any property is read.
     */
    init {
        // Nicht mehr verwendete Schlüssel entfernen.
        prefs.remove("localFolder")
        prefs.remove("licenseKey")
        // Steht in "user" eine vollständige WebDAV-URL (…/dav/files/<name>/…), wird sie nach "url" übernommen
        // und der Benutzername aus dem Pfadsegment nach "/dav/files/" gelesen.
        val u0 = prefs.get("user", "").trim().trimEnd('/')
        val muster = "/dav/files/"
        // The search ignores case, so "/DAV/Files/" also triggers the move. The trailing slash is
        // already stripped, so ".../dav/files/name/" yields "name".
        val i0 = u0.indexOf(muster, 0, true)
        if (i0 >= 0) {
            val hinter = u0.substring(i0 + muster.length)
            val name = hinter.substringBefore('/')
            // With nothing after "/dav/files/", neither "url" nor "user" is touched.
            if (name.isNotBlank()) {
                prefs.put("url", u0)
                // Percent-encoded names are decoded, so "a%40b" becomes "a@b". If decoding throws,
                // the raw segment is stored unchanged.
                prefs.put("user", runCatching { URLDecoder.decode(name, "UTF-8") }.getOrDefault(name))
            }
        }
    }

    var url: String
        get() = prefs.get("url", "")
        set(v) { prefs.put("url", v.trim()) }

    var user: String
        get() = prefs.get("user", "")
        set(v) { prefs.put("user", v.trim()) }

    /**
     * Unlike url and user, the password is stored without trimming, so surrounding spaces stay
     * part of it.
     */
    var password: String
        get() = prefs.get("password", "")
        set(v) { prefs.put("password", v) }

    /** Basisordner, Standard "BordLog"; führende und abschließende Schrägstriche werden entfernt. */
    var base: String
        get() = prefs.get("base", "BordLog")
        set(v) { prefs.put("base", v.trim().trim('/')) }

    var rememberPassword: Boolean
        get() = prefs.getBoolean("rememberPassword", false)
        set(v) { prefs.putBoolean("rememberPassword", v) }

    /**
     * No password is needed for this to be true.
     */
    val isConfigured: Boolean get() = url.isNotBlank() && user.isNotBlank()

    /** Entfernt das gespeicherte Passwort. */
    fun forgetPassword() { prefs.remove("password") }

    /** Gewählte Sprache; leer, wenn keine gewählt ist. */
    var language: String
        get() = prefs.get("language", "")
        set(v) { prefs.put("language", v.trim()) }

    /** Abgelaufen, wenn ein gemerkter Ablaufzeitpunkt (oberhalb der unteren Schranke) überschritten ist.
     *  Kein gemerkter Ablauf heißt nie „abgelaufen“. */
    val lizenzAbgelaufen: Boolean
        get() {
            val bis = pcLicenseUntil
            if (bis <= UNTERE_SCHRANKE) return false          // kein Ablaufstand gemerkt ⇒ nicht abgelaufen
            // The comparison is strict, so at exactly the stored millisecond the licence still
            // counts as not expired.
            return System.currentTimeMillis() > bis
        }

    /** Freigeschaltet, wenn ein PC-Token vorliegt und die Freigabe nicht widerrufen ist. */
    val isUnlocked: Boolean get() = pcToken.isNotBlank() && !pcRevoked

    /** Freigeschaltet und Lizenz nicht abgelaufen. */
    val darfSchreiben: Boolean get() = isUnlocked && !lizenzAbgelaufen

    /** Stabile PC-Kennung – einmal erzeugt, dann bleibend. Eine ungültige gespeicherte Kennung wird neu erzeugt. */
    val pcKennung: String
        get() {
            val gemerkt = prefs.get("pcKennung", "")
            // A stored value is reused only if it has 8–32 characters from the alphabet below.
            // Anything else is replaced.
            if (gemerkt.isNotBlank() && gemerkt.matches(Regex("^[0-9A-HJ-KM-NP-TV-Z]{8,32}$"))) return gemerkt
            val alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
            val r = SecureRandom()
            // "PC" plus 12 random characters gives 14 characters that pass the check above, so
            // later reads return the same value.
            val neu = "PC" + (1..12).map { alphabet[r.nextInt(alphabet.length)] }.joinToString("")
            prefs.put("pcKennung", neu)
            return neu
        }

    // --- Gebundene PC-Freigabe ---
    var pcToken: String get() = prefs.get("pcToken", ""); set(v) = prefs.put("pcToken", v)
    var pcLease: Long get() = prefs.getLong("pcLease", 0L); set(v) = prefs.putLong("pcLease", v)
    var pcLicenseUntil: Long get() = prefs.getLong("pcLicenseUntil", 0L); set(v) = prefs.putLong("pcLicenseUntil", v)
    var pcAbmeldungLaeuft: Boolean get() = prefs.getBoolean("pcAbmeldungLaeuft", false)
        set(v) = prefs.putBoolean("pcAbmeldungLaeuft", v)
    var pcEdition: String get() = prefs.get("pcEdition", ""); set(v) = prefs.put("pcEdition", v)
    var pcSeat: String get() = prefs.get("pcSeat", ""); set(v) = prefs.put("pcSeat", v)
    var pcLastRenew: Long get() = prefs.getLong("pcLastRenew", 0L); set(v) = prefs.putLong("pcLastRenew", v)
    var pcRevoked: Boolean get() = prefs.getBoolean("pcRevoked", false); set(v) = prefs.putBoolean("pcRevoked", v)
    /** Untere Schranke in Millisekunden (2020-01-01): ein Ablaufstand darunter gilt als „kein Ablauf gemerkt“. */
    private const val UNTERE_SCHRANKE = 1_577_836_800_000L
    /** Merkt einen bereits abgelaufenen Ablaufstand (jetzt − 1 s), sofern keiner gemerkt ist
     *  oder der gemerkte noch nicht erreicht ist. */
    fun merkeAblauf() {
        val jetzt = System.currentTimeMillis()
        // A stored expiry that has already passed is kept, so an earlier expiry is never moved
        // later. If nothing is stored (0) or the expiry is still ahead, it becomes now − 1000 ms,
        // and lizenzAbgelaufen turns true at once.
        if (pcLicenseUntil <= UNTERE_SCHRANKE || pcLicenseUntil >= jetzt)
            pcLicenseUntil = jetzt - 1_000L
    }
    var pcRevokedCode: String get() = prefs.get("pcRevokedCode", ""); set(v) = prefs.put("pcRevokedCode", v)

    var fleetName: String get() = prefs.get("fleetName", ""); set(v) = prefs.put("fleetName", v)

    // --- Fenster (Geometrie + Zustand) ---
    // Int.MIN_VALUE = keine gespeicherte Position.
    var windowX: Int get() = prefs.getInt("windowX", Int.MIN_VALUE); set(v) = prefs.putInt("windowX", v)
    var windowY: Int get() = prefs.getInt("windowY", Int.MIN_VALUE); set(v) = prefs.putInt("windowY", v)
    /** 0 = noch keine gespeicherte Größe. */
    var windowW: Int get() = prefs.getInt("windowW", 0); set(v) = prefs.putInt("windowW", v)
    var windowH: Int get() = prefs.getInt("windowH", 0); set(v) = prefs.putInt("windowH", v)
    var windowMax: Boolean get() = prefs.getBoolean("windowMax", false); set(v) = prefs.putBoolean("windowMax", v)
    var windowMaxX: Int get() = prefs.getInt("windowMaxX", Int.MIN_VALUE); set(v) = prefs.putInt("windowMaxX", v)
    var windowMaxY: Int get() = prefs.getInt("windowMaxY", Int.MIN_VALUE); set(v) = prefs.putInt("windowMaxY", v)

    // --- App-Sperre (Salz + Hash) ---
    var appLockSalt: String get() = prefs.get("appLockSalt", ""); set(v) = prefs.put("appLockSalt", v)
    var appLockHash: String get() = prefs.get("appLockHash", ""); set(v) = prefs.put("appLockHash", v)

    // --- Einheiten, gespeichert als Code ---
    var unitDistance: String get() = prefs.get("unitDistance", "km") ; set(v) = prefs.put("unitDistance", v)
    var unitVolume: String get() = prefs.get("unitVolume", "l") ; set(v) = prefs.put("unitVolume", v)
    var unitEnergy: String get() = prefs.get("unitEnergy", "kwh") ; set(v) = prefs.put("unitEnergy", v)
    var unitMass: String get() = prefs.get("unitMass", "kg") ;   set(v) = prefs.put("unitMass", v)
    var unitConsumptionFuel: String get() = prefs.get("unitConsumptionFuel", "l_100km"); set(v) = prefs.put("unitConsumptionFuel", v)
    var unitConsumptionEv: String get() = prefs.get("unitConsumptionEv", "kwh_100km"); set(v) = prefs.put("unitConsumptionEv", v)

    /** Übernimmt alle Einheiten aus einer Voreinstellung. */
    fun applyUnitPreset(p: Units.Preset) {
        unitDistance = p.distance.code
        unitVolume = p.volume.code
        unitEnergy = p.energy.code
        unitMass = p.mass.code
        unitConsumptionFuel = p.consumptionFuel.code
        unitConsumptionEv = p.consumptionEv.code
    }

    /** Entfernt die gebundene PC-Freigabe. */
    fun clearBinding() {
        // Resetting pcLicenseUntil to 0 makes lizenzAbgelaufen false again. pcKennung is left
        // alone, so the PC keeps its identity.
        pcToken = ""; pcLease = 0L; pcEdition = ""; pcSeat = ""; pcLicenseUntil = 0L
        pcAbmeldungLaeuft = false; pcLastRenew = 0L; pcRevoked = false; pcRevokedCode = ""
    }

    // --- Einladungsdaten ---
    var inviteSeatId: String get() = prefs.get("inviteSeatId", ""); set(v) = prefs.put("inviteSeatId", v.trim())
    var inviteCt: String get() = prefs.get("inviteCt", ""); set(v) = prefs.put("inviteCt", v.trim())
    var inviteEk: String get() = prefs.get("inviteEk", ""); set(v) = prefs.put("inviteEk", v.trim())
}
